/*
 * Implements WebSphere's UserRegistry as an HTTP client: each lookup becomes a GET query
 * "?action=<name>&..." appended to the configured userRegistryUrl, and the XML reply is read back
 * with XXReader. callUserRegistryServlet is the one transport path; it turns an "error" reply into
 * CustomRegistryException and I/O failures into RemoteException. Each public method then casts the
 * returned object, or converts it through toString, to its declared type. initialize must set the
 * URL before any lookup works. mapCertificate goes through isValidUser, so it also makes a
 * request.
 */
package com.melnenix.ltpa.registry;

import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.cred.WSCredential;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

/**
 * This class is a client of the user registry servlet.
 * It is a WAS custom user registry.
 */
public class CustomUserRegistry
    implements UserRegistry
{
  /**
   * Property key read by initialize; its value is used as the base that each "?action=..." query
   * is appended to directly, so it carries no query part of its own.
   */
  public static final String USER_REGISTRY_URL = "userRegistryUrl";

  /**
   * Null until initialize finds the key; a call before that builds "null?action=...", which new
   * URL rejects with MalformedURLException, an IOException, so the caller sees RemoteException.
   */
  private String userRegistryUrl;

  /**
   * Default constructor.
   */
  public CustomUserRegistry()
  {
    super();
  }

  /**
   * Call the user registry servlet.
   *
   * @param requestParametersString String following "?" in url to call.
   * @return Object read from the servlet's XML response.
   * @throws CustomRegistryException
   * @throws RemoteException
   */
  private Object callUserRegistryServlet(String requestParametersString)
      throws CustomRegistryException, RemoteException
  {
    XXReader reader = new XXReader();
    // The aliases let the reader turn "result" and "error" elements into Result and Error objects;
    // other replies come back as whatever the reader builds, such as a String or a List.
    reader.alias("result", Result.class);
    reader.alias("error", Error.class);
    URL url = null;
    HttpURLConnection conn = null;
    InputStream is = null;
    try
    {
      url = new URL(userRegistryUrl + requestParametersString);
      // The cast holds for http and https URLs, since HttpsURLConnection extends
      // HttpURLConnection.
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setUseCaches(false);
      conn.setDoOutput(false);
      conn.setDoInput(true);
      is = conn.getInputStream();
      // An Error reply is not thrown as is but becomes CustomRegistryException carrying its
      // toString text.
      Object ret = reader.fromXML(is);
      if (ret instanceof Error)
      {
        throw new CustomRegistryException(ret.toString());
      }
      return ret;
    }
    catch (IOException e)
    {
      // Covers malformed URLs, connection failures and HTTP error statuses, for which
      // getInputStream throws IOException.
      throw new RemoteException(this.getClass().getSimpleName() + " communication error", e);
    }
    finally
    {
      // The connection is released whether the call returned or threw.
      if (conn != null)
        conn.disconnect();
    }
  }

  /**
   * Encoding wrapper for URL encode function.
   *
   * @param string String to be encoded.
   * @return String encoded.
   * @throws CustomRegistryException if encoding fails.
   */
  private String encode(String string)
      throws CustomRegistryException
  {
    try
    {
      // Form encoding keeps values from breaking the query: a space becomes "+" and "&" becomes
      // "%26".
      return URLEncoder.encode(string, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new CustomRegistryException(e);
    }
  }


  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#initialize
   */
  public void initialize(Properties props)
      throws CustomRegistryException, RemoteException
  {
    // A missing key leaves the URL as it was, which is null on first use.
    if (props.containsKey(USER_REGISTRY_URL))
      userRegistryUrl = props.getProperty(USER_REGISTRY_URL);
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
    return "MyRealm";
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#createCredential
   */
  public WSCredential createCredential(String userSecurityName)
      throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException
  {
    // Returns null for every name; no credential is built here.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#checkPassword
   */
  public String checkPassword(String username, String password)
      throws PasswordCheckFailedException, CustomRegistryException, RemoteException
  {
    // log in
    String requestParametersString = "?action=checkPassword&username=" +
        encode(username) + "&password=" + encode(password);
    // The password is encoded like every other value, so "a&b" is sent as "a%26b" and cannot end
    // the parameter early.
    Object ret = callUserRegistryServlet(requestParametersString);
    // unique user id is the same string as username, if authorized.
    if (ret instanceof String)
    {
      // Any string other than "OK" counts as a rejection and becomes the failure message; a reply
      // that is not a String, such as a Result, falls through to CustomRegistryException.
      if ("OK".equals(ret))
        return username;
      else
      throw new PasswordCheckFailedException((String) ret);
    }
    throw new CustomRegistryException(ret.toString());
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getGroupDisplayName
   */
  public String getGroupDisplayName(String groupName)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getGroupDisplayName&groupName=" + encode(groupName);
    // toString accepts any reply type, whereas the cast in getGroupSecurityName fails with
    // ClassCastException on a reply that is not a String.
    return callUserRegistryServlet(requestParametersString).toString();
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getGroupSecurityName
   */
  public String getGroupSecurityName(String uniqueGroupId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getGroupSecurityName&groupId=" + encode(uniqueGroupId);
    return (String) callUserRegistryServlet(requestParametersString);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getGroups
   */
  public Result getGroups(String pattern, int limit)
      throws CustomRegistryException, RemoteException
  {
    // The limit is sent as decimal text: pattern "a*" with limit 10 gives
    // "?action=getGroups&pattern=a*&limit=10", because URLEncoder leaves "*" as it is.
    String requestParametersString = "?action=getGroups&pattern=" + encode(pattern) +
                                      "&limit=" + String.valueOf(limit);
    return (Result) callUserRegistryServlet(requestParametersString);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getGroupsForUser
   */
  public List getGroupsForUser(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getGroupsForUser&username=" + encode(username);
    // A raw List cast; the element types are not checked here.
    return (List) callUserRegistryServlet(requestParametersString);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUniqueGroupId
   */
  public String getUniqueGroupId(String groupName)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getUniqueGroupId&groupName=" + encode(groupName);
    return callUserRegistryServlet(requestParametersString).toString();
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUniqueGroupIds
   */
  public List getUniqueGroupIds(String userId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getUniqueGroupIds&userId=" + encode(userId);
    // The id is sent as it is, so any parsing of "uid=" forms is left to the servlet.
    return (List) callUserRegistryServlet(requestParametersString);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUniqueUserId
   */
  public String getUniqueUserId(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getUniqueUserId&username=" + encode(username);
    // The unique id is whatever text the servlet replies with.
    return callUserRegistryServlet(requestParametersString).toString();
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUserDisplayName
   */
  public String getUserDisplayName(String username)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getUserDisplayName&username=" + encode(username);
    return callUserRegistryServlet(requestParametersString).toString();
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUserSecurityName
   */
  public String getUserSecurityName(String userId)
      throws EntryNotFoundException, CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getUserSecurityName&userId=" + encode(userId);
    return callUserRegistryServlet(requestParametersString).toString();
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUsers
   */
  public Result getUsers(String pattern, int limit)
      throws CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getUsers&pattern=" + encode(pattern) +
                                     "&limit=" + String.valueOf(limit);
    return (Result) callUserRegistryServlet(requestParametersString);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#getUsersForGroup
   */
  public Result getUsersForGroup(String groupName, int limit)
      throws NotImplementedException, EntryNotFoundException,
             CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=getUsersForGroup&groupName=" + encode(groupName) +
                                     "&limit=" + String.valueOf(limit);
    return (Result) callUserRegistryServlet(requestParametersString);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#isValidGroup
   */
  public boolean isValidGroup(String groupName)
      throws CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=isValidGroup&groupName=" + encode(groupName);
    // Only a reply whose text is "true", in any case, gives true; "yes", "1" or an empty reply
    // give false.
    return Boolean.valueOf(callUserRegistryServlet(requestParametersString).toString());
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.websphere.security.UserRegistry#isValidUser
   */
  public boolean isValidUser(String username)
      throws CustomRegistryException, RemoteException
  {
    String requestParametersString = "?action=isValidUser&username=" + encode(username);
    return Boolean.valueOf(callUserRegistryServlet(requestParametersString).toString());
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
    // An empty certificate array fails at cert[0] with ArrayIndexOutOfBoundsException before the
    // try block is reached.
    String name = null;

    // only the first certificate of the chain is mapped
    X509Certificate cert1 = cert[0];

    // the subject's X.500 distinguished name is used as the user name
    try
    {
      // getName returns the RFC 2253 form, e.g. "CN=Name,O=Org", and that whole string is checked
      // as a username.
      name = cert1.getSubjectX500Principal().getName();
    }
    catch(Exception ex)
    {
      throw new CertificateMapNotSupportedException(ex.getMessage(), ex);
    }

    // The check is a servlet request, so a communication failure here surfaces as RemoteException
    // instead of a mapping failure.
    if (!isValidUser(name))
    {
      throw new CertificateMapFailedException("user: " + name + " is not valid");
    }

    return name;
  }

}
