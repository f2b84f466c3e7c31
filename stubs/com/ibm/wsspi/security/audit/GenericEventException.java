// Stand-in for the application server's generic audit event exception: named in signatures only.
package com.ibm.wsspi.security.audit;

public class GenericEventException extends Exception
{
}
