/*
 * A checked exception that carries only a message, with no cause.
 */
package com.melnenix.ltpa.registry;

public class SSMUserSuspendedException extends Exception 
{
	public SSMUserSuspendedException(String message)
	{
		super(message);
	}
}
