// Stand-in for the application server's generic audit event type: named in signatures only.
package com.ibm.wsspi.security.audit;

public interface GenericEvent
{
}
