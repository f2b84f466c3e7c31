// Stand-in for the application server's trace component: what Tr.register hands back.
package com.ibm.websphere.ras;

public class TraceComponent
{
}
