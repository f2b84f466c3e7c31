// Stand-in for the application server's audit provider failure exception.
package com.ibm.websphere.security;

public class ProviderFailureException extends Exception
{
    public ProviderFailureException(String message)
    {
        super(message);
    }
}
