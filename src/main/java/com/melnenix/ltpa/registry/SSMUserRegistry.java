/*
 * WebSphere UserRegistry entry point that stores configuration in static holders in initialize and
 * forwards each remaining call, apart from getRealm, createCredential and mapCertificate, to an
 * adaptor that getUserRegistryAdaptor picks. The first call picks the DB adaptor when DBUtil can
 * initialize its data source, and the URL adaptor otherwise. While the URL adaptor is in use,
 * every call tries the data source again and swaps in a DB adaptor once it succeeds; a DB adaptor
 * is kept. The adaptors share a static cache, so a swap keeps cached users. mapCertificate checks
 * the certificate's subject name through isValidUser and so also uses the adaptor.
 */
package com.melnenix.ltpa.registry;

import com.melnenix.util.DBUtil;
import com.melnenix.util.ServletUtil;
import com.melnenix.util.UserRegistryLogger;
import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.cred.WSCredential;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

/**
 * This class is a WAS custom user registry extension.
 * It delegates to a database or URL based user registry adaptor.
 */
public class SSMUserRegistry
    implements UserRegistry
{
  // properties file settings.
  public static final String LOGGING_LEVEL       = "loggingLevel";
  /**
   * Forwarded to ServletUtil in initialize rather than kept in this object, so the URL adaptor
   * reads it from there.
   */
  public static final String USER_REGISTRY_URL   = "userRegistryUrl";
  
  /**
   * Null until the first registry call; only getUserRegistryAdaptor assigns it.
   */
  private AbstractSSMUserRegistryAdaptor _userRegistryAdaptor = null;
  
  //local logging object
  protected static final UserRegistryLogger _logger = UserRegistryLogger.getLogger();
  
  /**
   * Default constructor.
   */
  public SSMUserRegistry()
  {
    super();
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#initialize
   */
  public void initialize(Properties props)
      throws CustomRegistryException, RemoteException
  {
    // logging
    if (props.containsKey(LOGGING_LEVEL))
      UserRegistryLogger.setLoggingLevel(props.getProperty(LOGGING_LEVEL));
    // database connection
    if (props.containsKey("jndiContext"))
      DBUtil.setJndiContext(props.getProperty("jndiContext"));
    // The JNDI values go into DBUtil before any adaptor exists, and DBUtil.initializeDataSource
    // later decides which adaptor getUserRegistryAdaptor creates; a missing key leaves the
    // previous setting.
    if (props.containsKey("jndiDataSourcePath"))
      DBUtil.setJndiDataSourcePath(props.getProperty("jndiDataSourcePath"));
    // user registry servlet url
    if (props.containsKey(USER_REGISTRY_URL))
      ServletUtil.setUserRegistryUrl(props.getProperty(USER_REGISTRY_URL));
  }
  
  /**
   * Select user registry adaptor based on configuration.
   * A URL adaptor is replaced by the database adaptor once the data source can be initialized.
   * 
   * @return AbstractSSMUserRegistryAdaptor the selected adaptor.
   */
  private AbstractSSMUserRegistryAdaptor getUserRegistryAdaptor()
  {
    // Runs on every registry call, so the choice can change between two calls.
    if ( _userRegistryAdaptor != null )
    {
      // A URL adaptor makes each call try the data source again; the first success replaces it
      // with a DB adaptor for good. A DB adaptor is never checked again or switched back.
      if ( !_userRegistryAdaptor.isDBAdaptor() && DBUtil.initializeDataSource() )
      {
        _userRegistryAdaptor =  new SSMUserRegistryDBAdaptor();
      }
    }
    else
    {
      // First call: the DB adaptor is preferred, and the URL adaptor is the fallback when the data
      // source cannot be initialized.
      if ( DBUtil.initializeDataSource() )
      {
        _userRegistryAdaptor =  new SSMUserRegistryDBAdaptor();
      }
      else
      {
        _userRegistryAdaptor =  new SSMUserRegistryUrlAdaptor();
      }
    }
    
    return _userRegistryAdaptor;
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getRealm
   */
  public String getRealm()
      throws CustomRegistryException, RemoteException
  {
    // String is used in the HTTPS challenges.
    // The realm is "MyRealm".
    String ret = "MyRealm";
    // Fixed value, logged at info on each call.
    _logger.info("getRealm() = " + ret);
    return ret;
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#createCredential
   */
  public WSCredential createCredential(String userSecurityName)
      throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // Returns null for every name; no credential is built.
    return null;
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#mapCertificate
   */
  public String mapCertificate(X509Certificate[] cert)
      throws com.ibm.websphere.security.CertificateMapNotSupportedException,
             com.ibm.websphere.security.CertificateMapFailedException,
             com.ibm.websphere.security.CustomRegistryException,
             java.rmi.RemoteException
  {
    // An empty certificate array fails at cert[0] with ArrayIndexOutOfBoundsException, which is
    // not caught here.
    String name = null;
    
    // only the first certificate of the chain is mapped
    X509Certificate cert1 = cert[0];
    
    // the subject's X.500 distinguished name is used as the user name
    try
    {
      // getName returns the RFC 2253 distinguished name, e.g. "CN=Name,O=Org", and that whole
      // string is treated as the username.
      name = cert1.getSubjectX500Principal().getName();
    }
    catch(Exception ex)
    {
      _logger.error("mapCertificate(X590Certificate[]) = " + "CertificateMapNotSupportedException!");
      throw new CertificateMapNotSupportedException(ex.getMessage(), ex);
    }
    
    // With the base class's isValidUser, the name counts as valid unless the adaptor's
    // getUniqueUserId throws.
    if (!isValidUser(name))
    {
      _logger.error("mapCertificate(X590Certificate[]) = " + "User Not Found");
      throw new CertificateMapFailedException("user: " + name + " is not valid");
    }
    
    _logger.info("mapCertificate(X590Certificate[]) = " + name);
    return name;
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#checkPassword
   */
  public String checkPassword(String username, String password)
      throws PasswordCheckFailedException, CustomRegistryException, RemoteException
  {
    // The adaptor is chosen again for this call, so one login may go to the URL adaptor and the
    // next to the DB adaptor once the data source is up.
    return getUserRegistryAdaptor().checkPassword(username, password);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getGroupDisplayName
   */
  public String getGroupDisplayName(String groupName)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    return getUserRegistryAdaptor().getGroupDisplayName(groupName);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getGroupSecurityName
   */
  public String getGroupSecurityName(String uniqueGroupId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    return getUserRegistryAdaptor().getGroupSecurityName(uniqueGroupId);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getGroups
   */
  public Result getGroups(String pattern, int limit)
      throws CustomRegistryException, RemoteException
  {
    // The base class gives groups as "GATEWAY" plus the installed apps, and pattern and limit do
    // not narrow them.
    return getUserRegistryAdaptor().getGroups(pattern, limit);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getGroupsForUser
   */
  public List<String> getGroupsForUser(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // The base class answers from the cache and returns null on a miss; whether anything else is
    // tried depends on the adaptor in use.
    return getUserRegistryAdaptor().getGroupsForUser(username);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUniqueGroupId
   */
  public String getUniqueGroupId(String groupName)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    return getUserRegistryAdaptor().getUniqueGroupId(groupName);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUniqueGroupIds
   */
  public List<String> getUniqueGroupIds(String userId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // The base class first turns the id into a username, taking "uid=NAME,..." ids apart directly,
    // and then looks up that user's groups.
    return getUserRegistryAdaptor().getUniqueGroupIds(userId);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUniqueUserId
   */
  public String getUniqueUserId(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    return getUserRegistryAdaptor().getUniqueUserId(username);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUserDisplayName
   */
  public String getUserDisplayName(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    return getUserRegistryAdaptor().getUserDisplayName(username);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUserSecurityName
   */
  public String getUserSecurityName(String userId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    return getUserRegistryAdaptor().getUserSecurityName(userId);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUsers
   */
  public Result getUsers(String pattern, int limit)
      throws CustomRegistryException, RemoteException
  {
    // In the base class only limit 1 is answered from the cache; other limits depend on the
    // adaptor in use.
    return getUserRegistryAdaptor().getUsers(pattern, limit);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUsersForGroup
   */
  public Result getUsersForGroup(String groupName, int limit)
      throws NotImplementedException, EntryNotFoundException,
             CustomRegistryException, RemoteException
  {
    return getUserRegistryAdaptor().getUsersForGroup(groupName, limit);
  }
  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#isValidGroup
   */
  public boolean isValidGroup(String groupName)
      throws CustomRegistryException, RemoteException
  {
    // In the base class any exception while checking the name yields false rather than reaching
    // the caller.
    return getUserRegistryAdaptor().isValidGroup(groupName);
  }

  
  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#isValidUser
   */
  public boolean isValidUser(String username)
      throws CustomRegistryException, RemoteException
  {
    // Also used by mapCertificate, so certificate names pass through the same adaptor check as
    // usernames.
    return getUserRegistryAdaptor().isValidUser(username);
  }
  
}
