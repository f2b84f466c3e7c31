/*
 * Keeps process-wide lookups for a user registry: username to user id, user id back to username, a
 * username or search pattern to a Result, and username to group list. All maps and the ExpirySet
 * are static, so every instance shares one cache. Each add and each successful get puts the key
 * into usernameCache, and cleanupCache drops every map entry for the keys that
 * usernameCache.removeExpired() hands back.
 */
package com.melnenix.ltpa.registry;

import com.melnenix.util.ExpirySet;
import com.ibm.websphere.security.Result;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class SSMUserRegistryCache
{
	private static ExpirySet usernameCache = new ExpirySet(10);
	/**
	 * Hashtable rejects null keys and values, so a null username, userId, Result or group list
	 * passed to addToCache throws NullPointerException.
	 */
	private static Map<String, String> userIdsMap = new Hashtable<String, String>();
	private static Map<String, String> reverseMap = new Hashtable<String, String>();
	private static Map<String, Result> resultsMap = new Hashtable<String, Result>();
	private static Map<String, List<String>> groupsMap = new Hashtable<String, List<String>>();
	
	public SSMUserRegistryCache()
	{
	}
	
	public void cleanupCache()
	{
		for (Object key: usernameCache.removeExpired())
		{
			// The user id must be read before reverseMap can be cleared, because reverseMap is
			// keyed by user id.
			String userId = userIdsMap.remove(key);
			if (userId != null) reverseMap.remove(userId);
			resultsMap.remove(key);
			groupsMap.remove(key);
		}	
	}
	
	public boolean clearCache(String username)
	{
		Object ret = usernameCache.remove(username);
		String userId = userIdsMap.remove(username);
		// Same order as in cleanupCache: the user id removed from userIdsMap is the key needed to
		// clear the reverse entry.
		if (userId != null) reverseMap.remove(userId);
		resultsMap.remove(username);
		groupsMap.remove(username);
		return ret != null;
	}
	
	public void addToCache(String username, String userId, Result result)
	{
		usernameCache.add(username);
		userIdsMap.put(username, userId);
		reverseMap.put(userId, username);
		resultsMap.put(username, result);
	}
	
	public String getUserIdFromCache(String username)
	{
		String ret = userIdsMap.get(username);
		if (ret != null) usernameCache.add(username);
		return ret;
	}
	
	public String getUsernameFromCache(String userId)
	{
		String ret = reverseMap.get(userId);
		if (ret != null) usernameCache.add(ret);
		return ret;
	}
	
	public Result getResultFromCache(String pattern)
	{
		Result ret = resultsMap.get(pattern);
		if (ret != null) usernameCache.add(pattern);
		return ret;
	}
	
	public void addToCache(String pattern, Result result)
	{
		usernameCache.add(pattern);
		resultsMap.put(pattern, result);
	}
	
	public List<String> getGroupsFromCache(String username)
	{
		List<String> ret = groupsMap.get(username);
		if (ret != null) usernameCache.add(username);
		return ret;
	}
	
	public void addToCache(String username, List<String> groups)
	{
		usernameCache.add(username);
		groupsMap.put(username, groups);
	}
}
