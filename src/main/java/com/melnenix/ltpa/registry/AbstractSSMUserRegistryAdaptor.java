/*
 * Base for registry adaptors that answer WebSphere custom user registry calls, backed by one
 * static cache that every adaptor instance and subclass shares. The group methods treat the group
 * set as the fixed name "GATEWAY" plus the installed app names. getInstalledApps loads those names
 * once from SuiteApps or, when SuiteApps has none, from the groups of user "admin", and then
 * stores them back into SuiteApps. The user lookups call cleanupCache first, then read the cache,
 * and return null on a miss; the non-final ones can be overridden. Password checks, user display
 * names and group members are left abstract.
 */
package com.melnenix.ltpa.registry;

import com.melnenix.audit.AbstractUserAuditServiceProvider;
import com.melnenix.util.SuiteApps;
import com.melnenix.util.UserRegistryLogger;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSSMUserRegistryAdaptor extends AbstractUserAuditServiceProvider
{
  // cache
  private static SSMUserRegistryCache USER_REGISTRY_CACHE = new SSMUserRegistryCache();
  
  //local logging object
  protected static final UserRegistryLogger _logger = UserRegistryLogger.getLogger();
  
  /**
   * Steers getInstalledApps: true makes it read the admin's groups through a new
   * SSMUserRegistryUrlAdaptor, false makes it call this adaptor's own getGroupsForUser.
   */
  public abstract boolean isDBAdaptor();
  
  protected void cleanupCache()
  {
    USER_REGISTRY_CACHE.cleanupCache();
  }

  /**
   * Static, so code without an adaptor instance can drop a user's entries; the boolean the cache
   * returns is only logged, never passed back.
   */
  public static void clearCache(String username)
  {
    boolean ret = USER_REGISTRY_CACHE.clearCache(username);
    _logger.info("clearCache(\"" + username + "\") = " +  ret);
  }

  /**
   * The three addToCache overloads are told apart by their arguments: username and userId with a
   * Result, a search pattern with a Result, or a username with its group list.
   */
  protected void addToCache(String username, String userId, Result result)
  {
    USER_REGISTRY_CACHE.addToCache(username, userId, result);
  }

  protected String getUserIdFromCache(String username)
  {
    return USER_REGISTRY_CACHE.getUserIdFromCache(username);
  }

  protected String getUsernameFromCache(String userId)
  {
    return USER_REGISTRY_CACHE.getUsernameFromCache(userId);
  }

  protected Result getResultFromCache(String pattern)
  {
    return USER_REGISTRY_CACHE.getResultFromCache(pattern);
  }

  protected void addToCache(String pattern, Result result)
  {
    USER_REGISTRY_CACHE.addToCache(pattern, result);
  }

  protected List<String> getGroupsFromCache(String username)
  {
    return USER_REGISTRY_CACHE.getGroupsFromCache(username);
  }

  protected void addToCache(String username, List<String> groups)
  {
    USER_REGISTRY_CACHE.addToCache(username, groups);
  }

  public boolean isEmptyString(String string)
  {
    // True for null, for "" and for whitespace only such as "   ", because trim empties the string
    // before the length check.
    return ( (string == null) || (string.trim().length() == 0) );
  }
  
  /**
   * Get installed apps from database or user registry via url.
   * 
   * @return List of installed apps.
   * @throws EntryNotFoundException, CustomRegistryException, RemoteException
   */
  protected List<String> getInstalledApps()
    throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // Once SuiteApps holds a list, it is returned as is, and the admin lookup below runs only
    // while this returns null.
    List<String> installedApps = SuiteApps.getInstance().getInstalledAppNames();
    if (installedApps == null)
    {
      if (isDBAdaptor())
      {
        SSMUserRegistryUrlAdaptor urlAdaptor = new SSMUserRegistryUrlAdaptor();
        installedApps = urlAdaptor.getGroupsForUser("admin");
      }
      else
      {
        installedApps = getGroupsForUser("admin");
      }
      // Copying before removal keeps "GATEWAY" in the list that getGroupsForUser handed back; a
      // null admin list makes this constructor throw NullPointerException.
      installedApps = new ArrayList<String>(installedApps); // the admin's list stays as cached
      // getGroups adds "GATEWAY" itself, so removing it here keeps it from appearing twice: admin
      // groups [GATEWAY, A, B] become installed apps [A, B].
      installedApps.remove("GATEWAY");
      // Storing the list makes later calls take the fast path at the top.
      SuiteApps.getInstance().setInstalledAppNames(installedApps);
    }
    return installedApps;
  }
  
  /**
   *  checkPassword(username, password) should be implemented
   *  by the JDBC or URL derived adaptor classes.
   */
  public abstract String checkPassword(String username, String password)
      throws PasswordCheckFailedException, CustomRegistryException, RemoteException;
  
  /**
   *  getGroupDisplayName(String) is implemented in this class.
   */
  public final String getGroupDisplayName(String groupName)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // "GATEWAY" gets a fixed display name without loading installed apps; any other name must
    // equal an installed app name exactly, with case, and is mapped through
    // SuiteApps.getDisplayName, or else EntryNotFoundException is thrown.
    if ("GATEWAY".equals(groupName))
    {
      _logger.debug("^getGroupDisplayName(\"" + groupName +
                   "\") = " + "Virtual Supply Master");
      return "Virtual Supply Master";
    }
    else
    {
      // check list of V/S installed apps
      for (String appName : getInstalledApps())
      {
        if (appName.equals(groupName))
        {
          String ret = SuiteApps.getDisplayName(appName);
          _logger.debug("^getGroupDisplayName(\"" + groupName +
                       "\") = " + ret);
          return ret;
        }
      }
      _logger.error("^getGroupDisplayName(\"" + groupName +
      				   "\") = Not Found");
      throw new EntryNotFoundException("groupName [" + groupName + "]" +
                                      " not found");
    }
  }
  
  /**
   *  getGroupSecurityName(String) is implemented in this class.
   */
  public final String getGroupSecurityName(String uniqueGroupId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // The unique group id and the security name are the same string here, so a match simply
    // returns its input.
    if ("GATEWAY".equals(uniqueGroupId))
    {
      _logger.debug("^getGroupSecurityName(\"" + uniqueGroupId +
                   "\") = " + "GATEWAY");
      return "GATEWAY";
    }
    else
    {
      // check list of V/S installed apps
      for (String appName : getInstalledApps())
      {
        if (appName.equals(uniqueGroupId))
        {
          _logger.debug("^getGroupSecurityName(\"" + uniqueGroupId +
                       "\") = " + appName);
          return appName;
        }
      }
      _logger.error("^getGroupSecurityName(\"" + uniqueGroupId +
                   "\") = Not Found");
      throw new EntryNotFoundException("uniqueGroupId [" + uniqueGroupId + "]" +
                                      " not found");
    }
  }
  
  /**
   *  getGroups(String, int) is implemented in this class.
   */
  public final Result getGroups(String pattern, int limit)
      throws CustomRegistryException, RemoteException
  {
    // Build list of groups.
    List<String> groups = new ArrayList<String>();
    // "GATEWAY" always comes first, then the installed apps in their stored order; pattern and
    // limit do not filter the list, so getGroups("x*", 1) returns every group and the two values
    // appear only in the log line.
    groups.add("GATEWAY"); // (V/S admin role)

    try
    {
      groups.addAll(getInstalledApps());
    }
    catch (EntryNotFoundException e)
    {
      // getGroups does not declare EntryNotFoundException, so a failure while loading installed
      // apps reaches the caller as CustomRegistryException.
      throw new CustomRegistryException(e);
    }

    Result ret = new Result();
    ret.setList(groups);
    _logger.debug("^getGroups(\"" + pattern + "\", " + limit +
                 ") = " + new XXWriter().toXML(ret));
    return ret;
  }
  
  /**
   *  getGroupsForUser(String) is implemented in this class.
   */
  public List<String> getGroupsForUser(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // Expiry runs before each read, so an entry is returned only if it is still in the cache after
    // cleanup; a miss gives null instead of an exception.
    cleanupCache();
    List<String> ret = getGroupsFromCache(username);
    if (ret != null)
    {
      _logger.debug("^getGroupsForUser(\"" + username +
                   "\") = " + new XXWriter().toXML(ret));
      return ret;
    }

    return null;
  }
  
  /**
   *  getUniqueGroupId(String) is implemented in this class.
   */
  public final String getUniqueGroupId(String groupName)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // A group's unique id equals its name: "GATEWAY" or any installed app name is returned
    // unchanged, and any other name throws EntryNotFoundException.
    if ("GATEWAY".equals(groupName))
    {
      _logger.debug("^getUniqueGroupId(\"" + groupName +
                   "\") = " + "GATEWAY");
      return "GATEWAY";
    }
    else
    {
      // check list of V/S installed apps
      for (String appName : getInstalledApps())
      {
        if (appName.equals(groupName))
        {
          _logger.debug("^getUniqueGroupId(\"" + groupName +
                       "\") = " + groupName);
          return groupName;
        }
      }
      _logger.error("^getUniqueGroupId(\"" + groupName +
                   "\") = Not Found");
      throw new EntryNotFoundException("groupName [" + groupName + "]" +
                                      " not found");
    }
  }
  
  /**
   *  getUniqueGroupIds(String) is implemented in this class.
   */
  public List<String> getUniqueGroupIds(String userId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // Converts the id to a username and looks up that username's groups; a null from
    // getUserSecurityName is passed on to getGroupsForUser.
    String username = getUserSecurityName(userId);
    return getGroupsForUser(username);
  }
  
  /**
   *  getUniqueUserId(String) is implemented in this class.
   */
  public String getUniqueUserId(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // Reads only the cache; a null return means a miss, not a failure.
    cleanupCache();
    String userId = getUserIdFromCache(username);
    if (userId != null)
    {
      _logger.debug("^getUniqueUserId(\"" + username +
                   "\") = " + userId);
      return userId;
    }

    return null;
  }
  
  /**
   *  getUserDisplayName(String) should be implemented
   *  by the JDBC or URL derived adaptor classes.
   */
  public abstract String getUserDisplayName(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException;
  
  /**
   *  getUserSecurityName(String) is implemented in this class.
   */
  public String getUserSecurityName(String userId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // Ids of the form "uid=NAME,rest" are parsed without the cache: "uid=user1,ou=people" gives
    // "user1", the text between index 4 and the first comma; a "uid=" id with no comma falls
    // through to the cache.
    if (userId.startsWith("uid="))
    {
      int comma = userId.indexOf(",");
      if (comma > 0)
      {
        String ret = userId.substring(4, comma);
        _logger.debug("^getUserSecurityName(\"" + userId +
                   "\") = " + ret);
        return ret;
      }
    }

    cleanupCache();
    String username = getUsernameFromCache(userId);
    if (username != null)
    {
      _logger.debug("^getUserSecurityName(\"" + userId +
                   "\") = " + username);
      return username;
    }

    return null;
  }
  
  /**
   *  getUsers(String, int) is implemented in this class.
   */
  public Result getUsers(String pattern, int limit)
      throws CustomRegistryException, RemoteException
  {
    cleanupCache();
    // Only a lookup with limit 1 is looked for in the cache; any other limit returns null at once.
    if (limit == 1) // only on exact match
    {
      Result ret = getResultFromCache(pattern);
      if (ret != null)
      {
        _logger.debug("^getUsers(\"" + pattern +
                     "\", " + limit + ") = " + new XXWriter().toXML(ret));
        return ret;
      }
    }

    return null;
  }

  /**
   * getUsersForGroup(String, int) should be implemented
   * by the JDBC or URL derived adaptor classes.
   * 
   * @param groupName String group name.
   * @param limit int maximum number of users to return.
   * @return Result
   * @throws NotImplementedException, EntryNotFoundException, 
   *                CustomRegistryException, RemoteException
   */
  public abstract Result getUsersForGroup(String groupName, int limit)
    throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException;
  
  /**
   *  isValidGroup(String) is implemented in this class.
   */
  public final boolean isValidGroup(String groupName)
      throws CustomRegistryException, RemoteException
  {
    try
    {
      // Any Throwable makes the group invalid, including EntryNotFoundException for an unknown
      // name and errors while loading installed apps.
      getUniqueGroupId(groupName);
      _logger.debug("^isValidGroup(\"" + groupName +
                   "\") = " + true);
      return true;
    }
    catch(Throwable e)
    {
      _logger.debug("^isValidGroup(\"" + groupName +
                   "\") = " + false);
    }
    return false;
  }
  
  /**
   *  isValidUser(String) is implemented in this class.
   */
  public final boolean isValidUser(String username)
      throws CustomRegistryException, RemoteException
  {
    try
    {
      // Only an exception from getUniqueUserId makes this false; a null result, as the base class
      // gives on a cache miss, still counts as valid.
      getUniqueUserId(username);
      _logger.debug("^isValidUser(\"" + username +
                   "\") = " + true);
      return true;
    }
    catch(Throwable e)
    {
      _logger.debug("^isValidUser(\"" + username +
                   "\") = " + false);
    }
    return false;
  }
}
