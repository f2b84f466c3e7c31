/*
 * Implements registry lookups by calling a user registry servlet with query strings instead of a
 * database. Each method builds "?action=<name>&<param>=<value>" with values URL-encoded as UTF-8,
 * passes it to ServletUtil.callUserRegistryServlet, and casts or converts the returned object.
 * Lookups for groups, unique ids, security names and users first ask the superclass and return its
 * non-null answer without contacting the servlet; after a servlet answer they store it through
 * addToCache. Display names and group members are fetched on every call.
 */
package com.melnenix.ltpa.registry;

import com.melnenix.util.ServletUtil;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;

public class SSMUserRegistryUrlAdaptor extends AbstractSSMUserRegistryAdaptor
{
	public SSMUserRegistryUrlAdaptor()
	{
	}
	
	@Override
	public boolean isDBAdaptor()
	{
		return false;
	}
	
	/**
	 * URLEncoder with UTF-8 turns "a b&c" into "a+b%26c", so a value cannot break the query
	 * string; UTF-8 is a charset every Java platform must support, so the catch only converts the
	 * checked exception.
	 */
	private String encode(String string) throws CustomRegistryException
	{
		try
		{
			return URLEncoder.encode(string, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new CustomRegistryException(e);
		}
	}

	/**
	 * Errors from encoding or the servlet call are logged and swallowed, so a failed lockout never
	 * propagates to the caller.
	 */
	protected void lockoutUser(String username)
	{
		try
		{
			String requestParametersString = "?action=lockoutUser&username=" + encode(username);
			ServletUtil.callUserRegistryServlet(requestParametersString);
		}
		catch (Exception e)
		{
			_logger.error("*lockoutUser(\"" + username + "\") = " + e.getMessage());
		}
	}
	
	@Override
    public String checkPassword(String username, String password) 
        throws PasswordCheckFailedException, CustomRegistryException, RemoteException 
    {
		// An empty username or password is rejected before any servlet call, with the matching
		// constant as the failure message.
		if (isEmptyString(username))
		{
			_logger.debug("^checkPassword(\"" + username + "\", \"********\") = " + SSMUserRegistryConstants.EMPTY_USERNAME);
			throw new PasswordCheckFailedException(SSMUserRegistryConstants.EMPTY_USERNAME);
		}
		if (isEmptyString(password))
		{
			_logger.debug("^checkPassword(\"" + username + "\", \"********\") = " + SSMUserRegistryConstants.EMPTY_PASSWORD);
			throw new PasswordCheckFailedException(SSMUserRegistryConstants.EMPTY_PASSWORD);
		}
		String requestParametersString = "?action=checkPassword&username=" + encode(username) +
		                                                        "&password=" + encode(password);
		Object ret = ServletUtil.callUserRegistryServlet(requestParametersString);
		// The servlet answers with a String for a password outcome: exactly "OK" means success and
		// returns the username, any other text becomes the PasswordCheckFailedException message.
		// Any non-String answer is treated as a registry fault rather than a wrong password.
		if (ret instanceof String) 
		{
			if ("OK".equals(ret))
			{
				_logger.info("*checkPassword(\"" + username + "\", \"********\") = OK");
				return username;
			}
			_logger.info("*checkPassword(\"" + username + "\", \"********\") = " + ret);
			throw new PasswordCheckFailedException((String)ret);
		}
		else
		{
			_logger.error("*checkPassword(\"" + username + "\", \"********\") = " + ret.toString());
			throw new CustomRegistryException(ret.toString());
		}
    }
    
    @Override
    public List<String> getGroupsForUser(String username)
        throws EntryNotFoundException, CustomRegistryException, RemoteException 
    {
    	List<String> ret = super.getGroupsForUser(username);
    	if (ret != null) return ret;
    	String requestParametersString = "?action=getGroupsForUser&username=" + encode(username);
		try
		{
			// The cast only checks that the answer is a List; element types are not verified here,
			// so a non-List answer is what raises the ClassCastException handled below.
			ret = (List<String>)ServletUtil.callUserRegistryServlet(requestParametersString);
			_logger.info("*getGroupsForUser(\"" + username + "\") = " + new XXWriter().toXML(ret));
			addToCache(username, ret);
			return ret;
		}
		catch (ClassCastException e)
		{
			_logger.error("*getGroupsForUser(\"" + username + "\") = ClassCastException!");
			throw new CustomRegistryException(e);
		}
    }
    
	@Override
    public String getUniqueUserId(String username)
        throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
	   	String userId = super.getUniqueUserId(username);
	   	if (userId != null) return userId;
	   	String requestParametersString = "?action=getUniqueUserId&username=" + encode(username);
	   	userId = ServletUtil.callUserRegistryServlet(requestParametersString).toString();
	   	_logger.info("*getUniqueUserId(\"" + username + "\") = " + userId);
	   	// On a miss, the id is fetched and stored together with a Result whose list holds just the
	   	// username, e.g. "jdoe" gives a one-element list ["jdoe"], so one addToCache call fills
	   	// both lookup directions.
	   	Result ret = new Result();
	   	ret.setList(Collections.singletonList(username));
	   	addToCache(username, userId, ret);
    	return userId;
    }
    
	@Override
    public String getUserDisplayName(String username)
        throws EntryNotFoundException, CustomRegistryException, RemoteException 
    {
		// No superclass or cache lookup happens here, so every call reaches the servlet.
		String requestParametersString = "?action=getUserDisplayName&username=" + encode(username);
		String ret = ServletUtil.callUserRegistryServlet(requestParametersString).toString();
		_logger.info("*getUserDisplayName(\"" + username + "\") = " + ret);
		return ret;
    }
    
	@Override
    public String getUserSecurityName(String userId)
	   throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
	   	String username = super.getUserSecurityName(userId);
	   	if (username != null) return username;
	   	String requestParametersString = "?action=getUserSecurityName&userId=" + encode(userId);
	   	username = ServletUtil.callUserRegistryServlet(requestParametersString).toString();
	   	_logger.info("*getUserSecurityName(\"" + userId + "\") = " + username);
	   	// Mirrors getUniqueUserId: the fetched username and the given userId are stored together,
	   	// with a one-element Result listing the username.
	   	Result ret = new Result();
	   	ret.setList(Collections.singletonList(username));
	   	addToCache(username, userId, ret);
    	return username;
    }
    
	@Override
    public Result getUsers(String pattern, int limit)
        throws CustomRegistryException, RemoteException
    {
		Result ret = super.getUsers(pattern, limit);
		if (ret != null) return ret;
		String requestParametersString = "?action=getUsers&pattern=" + encode(pattern) +
		                                                   "&limit=" + String.valueOf(limit);
		try
		{
			ret = (Result)ServletUtil.callUserRegistryServlet(requestParametersString);
			_logger.info("*getUsers(\"" + pattern + "\", " + limit + ") = " + new XXWriter().toXML(ret));
			// Only single-result searches are cached, keyed by the pattern: getUsers("jdoe", 1) is
			// stored under "jdoe", while getUsers("j*", 50) is fetched again on every call.
			if (limit == 1) addToCache(pattern, ret);
			return ret;
		}
		catch (ClassCastException e)
		{
			_logger.error("*getUsers(\"" + pattern + "\", " + limit + ") = ClassCastException!");
			throw new CustomRegistryException(e);
		}
    }

    @Override
    public Result getUsersForGroup(String groupName, int limit) 
        throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException 
    {
    	// Group membership is never cached; each call goes to the servlet and casts its answer to
    	// Result.
    	String requestParametersString = "?action=getUsersForGroup&groupName=" + encode(groupName) +
    	                                                            "&limit=" + String.valueOf(limit);
		try
		{
			Result ret = (Result)ServletUtil.callUserRegistryServlet(requestParametersString);
			_logger.info("*getUsersForGroup(\"" + groupName + "\", " + limit + ") = " + new XXWriter().toXML(ret));
			return ret;
		}
		catch (ClassCastException e)
		{
			_logger.error("*getUsersForGroup(\"" + groupName + "\", " + limit + ") = ClassCastException!");
			throw new CustomRegistryException(e);
		}
    }
}
