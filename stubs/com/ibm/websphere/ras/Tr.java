// Stand-in for the application server's trace registry, with which the registry exception classes register.
package com.ibm.websphere.ras;

public class Tr
{
    public static TraceComponent register(String name, Class<?> aClass, String group, String bundle)
    {
        return new TraceComponent();
    }
}
