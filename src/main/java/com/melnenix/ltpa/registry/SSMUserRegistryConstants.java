/*
 * Collects the fixed strings used by the registry code: failure messages, status and user-type
 * labels, two message templates and a parameter name.
 */
package com.melnenix.ltpa.registry;

public class SSMUserRegistryConstants 
{
	public static final String EMPTY_USERNAME 					   				= "EMPTY USERNAME";
	public static final String EMPTY_PASSWORD 					   				= "EMPTY PASSWORD";
	public static final String INVALID_USERNAME_PASSWORD 		   				= "INVALID USERNAME/PASSWORD";
	/**
	 * Unlike the neighbouring messages, this value keeps its underscore, so any code comparing
	 * message text must match it exactly.
	 */
	public static final String ACCOUNT_SUSPENDED  				   	            = "ACCOUNT_SUSPENDED";
	public static final String PASSWORD_EXPIRED  				   	            = "PASSWORD EXPIRED";
	public static final String AUTHENTICATION_FOR_THIS_USER_IS_DISABLED	   	    = "Internal authentication for this user is disabled";
	public static final String TEMPORARY_PASSWORD_EXPIRED   	                = "Temporary Password Expired";
	/**
	 * Holds two positional placeholders, {0} and {1}, for the user name and the count of failed
	 * attempts, filled in by whoever formats it.
	 */
	public static final String USER_LOCKED_OUT                                  = "User {0} locked out after {1} failed login attempts.";
	public static final String USER_STATUS                                      = "User Status";
	public static final String APPLICATION_USER                                 = "APPLICATION_USER";
	public static final String EDIT                                             = "EDIT";
	/**
	 * Single placeholder {0} takes the kind of object that was not found, e.g. formatting with
	 * "user" gives "No user found".
	 */
	public static final String NO_OBJECT_FOUND                                  = "No {0} found";
	public static final String APPLICATION_ACCOUNT_COMPANY_NAME                 = "Melnenix";
	public static final String ADMIN_APPLICATION_USER                           = "admin";
	public static final String ACTIVE                                           = "Active";
	public static final String SUSPENDED                                        = "Suspended";
	public static final String INTERNAL_USER                                    = "Internal_User";
	public static final String EXTERNAL_USER                                    = "External_User";
	public static final String GATEWAY                                          = "GATEWAY";
	public static final String VSM                                              = "VSM";
	public static final String VIRTUAL_SUPPLIER_MASTER                          = "Virtual Supply Master";
	/**
	 * The value is a name, "userRegistryUrl", not a URL itself.
	 */
	public static final String USER_REGISTRY_URL								= "userRegistryUrl";
}
