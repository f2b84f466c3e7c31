/*
 * Backs a user registry with database tables: it verifies passwords, maps user names to row ids
 * and back, lists users by a wildcard pattern, and derives each user's groups from their enabled
 * suite applications. Each user lookup keeps only live users of one fixed company account. Each
 * query method opens its own connection through DBUtil, closes it in a finally block, and rethrows
 * SQLException as CustomRegistryException. Several methods first ask the superclass for a cached
 * answer and store what they find afterward, and checkPassword also cleans that cache. Whether
 * internal and external users may log in is read from property rows through
 * DBUtil.getPropertyValue.
 */
package com.melnenix.ltpa.registry;

import com.melnenix.audit.SimpleUserAuditEvent;
import com.melnenix.audit.UserAuditEvent;
import com.melnenix.audit.UserAuditEventStatus;
import com.melnenix.audit.UserAuditEventType;
import com.melnenix.util.DBUtil;
import com.melnenix.util.PasswordUtil;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SSMUserRegistryDBAdaptor extends AbstractSSMUserRegistryAdaptor {

	@Override
	public boolean isDBAdaptor() {
		return true;
	}
	

	/**
	 * The LOTS.auth.AUTHENTICATE_EXTERNAL_USERS flag value as a boolean
	 */
	private boolean shouldAuthenticateExternalUsers(Connection conn) throws SQLException {
		// A missing property leaves external authentication on, and any value other than a
		// case-insensitive "true" turns it off.
		String value = DBUtil.getPropertyValue(conn, "LOTS.auth.AUTHENTICATE_EXTERNAL_USERS");
		if (value == null)
			return true;
		return Boolean.parseBoolean(value);
	}

	
	/**
	 * The LOTS.auth.AUTHENTICATE_INTERNAL_USERS flag value as a boolean
	 */
	private boolean shouldAuthenticateInternalUsers(Connection conn) throws SQLException {
		// Same rule as the external flag: missing means on, and anything but "true" in any case
		// means off.
		String value = DBUtil.getPropertyValue(conn, "LOTS.auth.AUTHENTICATE_INTERNAL_USERS");
		if (value == null)
			return true;
		return Boolean.parseBoolean(value);
	}


	/**
	 * Whether ECM access is enabled for external users
	 */
	private boolean isECMAccessEnabledForExternalUsers(Connection conn) throws SQLException {
		// Missing means ECM stays allowed for external users, so only an explicit non-true value
		// removes it in getGroupsForUser.
		String value = DBUtil.getPropertyValue(conn, "LOTS.system.ECM_EXTERNAL_USER_ACCESS");
		if (value == null)
			return true;
		return Boolean.parseBoolean(value);
	}
	
	
	/**
	 * The LOTS.client.LOGIN_FAILED_ATTEMPTS value as an integer
	 */
	private int getNumberOfLoginFailedAttempts(Connection conn) throws SQLException {
		// A missing or non-numeric value falls back to 5, because Integer.parseInt throws
		// NumberFormatException for null as well as for bad text.
		String value = DBUtil.getPropertyValue(conn, "LOTS.client.LOGIN_FAILED_ATTEMPTS");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 5;
		}
	}
	
	
	/**
	 * Binds each arg as a string to placeholders 1..n in list order and returns the first column
	 * of the first row, or 0 when there is no row. A null list binds nothing. It serves both
	 * COUNT(*) queries and reads of one integer column.
	 */
	private int getCount(Connection conn, String sql, List<String> args) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			stmt = conn.prepareStatement(sql);

			int argCount = (args == null ? 0 : args.size());
			for (int i = 0; i < argCount; i++)
				stmt.setString(i + 1, args.get(i));
			
			rs = stmt.executeQuery();
			if (rs.next())
				count = rs.getInt(1);
			
			return count;
		} finally {
			DBUtil.close(stmt, rs);
		}
	}
	

	/**
	 * A user may log in when the flag for their type is on. Otherwise they need membership in a
	 * group whose ApplicationUser.EnableShowLoginAction property is 'true'. Example: an external
	 * user with the external flag off and one such membership gets a count of 1 and is allowed.
	 */
	private boolean canAuthenticate(Connection conn, String userId, boolean isExternalUser) throws SQLException {
		if ((isExternalUser && shouldAuthenticateExternalUsers(conn)) || (!isExternalUser && shouldAuthenticateInternalUsers(conn)))
			return true;
		
		// With the flag off and no id there is no membership to look up, so the answer is no.
		if (userId == null)
			return false;
		
		String countSql = "SELECT COUNT(*) FROM application_user_group WHERE au_id = ? AND group_ref IN ("
				        + "   SELECT DISTINCT ref"
				        + "   FROM adf_group"
				        + "   WHERE group_id IN ("
				        + "     SELECT DISTINCT group_id"
				        + "     FROM adf_configured_property"
				        + "     WHERE ref = 'ApplicationUser.EnableShowLoginAction'"
				        + "     AND current_value = 'true'"
				        + "   )"
				        + " )";
		List<String> args = Collections.singletonList(userId);
		int enableShowLoginRoleCount = getCount(conn, countSql, args);
		return (enableShowLoginRoleCount > 0);
	}
	

	/**
	 * Wraps verifyPassword with audit events written on the same connection before it closes:
	 * success, denial with the failure message as comment, or suspension. A
	 * CustomRegistryException from verifyPassword passes through without any audit event.
	 */
	public String checkPassword(
			String username, 
			String password)
	throws
			PasswordCheckFailedException, CustomRegistryException, RemoteException
	{
		
		String ret = null;
		Connection conn = null;
		try {
			conn = DBUtil.getConnection();
			ret = verifyPassword(conn, username, password);
			
			SimpleUserAuditEvent auditEvent = new SimpleUserAuditEvent(UserAuditEventType.USER_AUTH, UserAuditEventStatus.SUCCESS, username);
			auditEvent.getEventData().put(UserAuditEvent.REGISTRY_TYPE, "SSM_USER_REGISTRY");
			writeEvent(conn, auditEvent);
		} catch (PasswordCheckFailedException pcfe) {
			SimpleUserAuditEvent auditEvent = new SimpleUserAuditEvent(UserAuditEventType.USER_AUTH, UserAuditEventStatus.DENIED, username);
			auditEvent.getEventData().put(UserAuditEvent.REGISTRY_TYPE, "SSM_USER_REGISTRY");
			auditEvent.setComment(pcfe.getMessage());
			writeEvent(conn, auditEvent);
			throw pcfe;
		} catch (SSMUserSuspendedException se) {
			SimpleUserAuditEvent auditEvent = new SimpleUserAuditEvent(UserAuditEventType.USER_SUSPENDED, UserAuditEventStatus.SUCCESS, username);
			auditEvent.getEventData().put(UserAuditEvent.REGISTRY_TYPE, "SSM_USER_REGISTRY");
			auditEvent.setComment(se.getMessage());
			writeEvent(conn, auditEvent);
			// The suspension event keeps the real reason, but the caller gets the same generic
			// message as for a wrong password.
			throw new PasswordCheckFailedException("INVALID USERNAME/PASSWORD");
		} finally {
			DBUtil.close(conn);
		}
		return ret;
	}

	/**
	 * Runs the checks in a fixed order: empty input, one live user row, permission to log in,
	 * suspension, temporary-password expiry, then the hash comparison. Only when all pass does it
	 * stamp the access date, reset the failure count and refresh the cache. It returns the name as
	 * entered, not as stored.
	 */
	private String  verifyPassword (
			Connection conn, 
			String username, 
			String password)
	throws
			PasswordCheckFailedException, CustomRegistryException,SSMUserSuspendedException
	{
		// Empty input is refused before any database work.
		if (isEmptyString(username)) {
			_logger.debug("^checkPassword(\"" + username + "\", \"********\") = "
					+ "EMPTY USERNAME");
			throw new PasswordCheckFailedException("EMPTY USERNAME");
		}
		
		if (isEmptyString(password)) {
			_logger.debug("^checkPassword(\"" + username + "\", \"********\") = "
					+ "EMPTY PASSWORD");
			throw new PasswordCheckFailedException("EMPTY PASSWORD");
		}
		
			
		try {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			String userId               = null;
			String userStatus           = null;
			String type                 = null;
			String isTempPassword       = null;	
			String hashedPassword       = null;
			String passwordSource       = null;
			String uuid                 = null;
			Date   expirationDate       = null;
			Date   lastAccessDate       = null;
			int    loginFailedAttemptsCount = 0;
			boolean isSuspended = false;
			boolean isExternalUser = false;
			boolean isTemporaryPassword = false;
			
			try { 
				// The username match ignores case and is limited to live records of the "Melnenix"
				// account. Exactly one row must match. Zero rows and two rows both end in the same
				// generic message.
				stmt = conn.prepareStatement(
						"SELECT u.au_id, u.user_status, u.type, u.is_temp_passwd, "
						+ "u.expiration_date, u.last_access_date, u.password, u.password_source, "
						+ "u.uuid, u.login_failed_attempts_count "
						+ "FROM application_account a, "
						+ "application_user u "
						+ "WHERE a.company_name = ? "
						+ "AND a.record_state = 0 "
						+ "AND u.aa_id = a.aa_id "
						+ "AND UPPER(u.username) = UPPER(CAST(? AS VARCHAR(1024))) "
						+ "AND u.record_state = 0"
				);
				stmt.setString(1, "Melnenix");
				stmt.setString(2, username);
				rs = stmt.executeQuery();
				
				if (!rs.next()) {
					_logger.info("checkPassword(\"" + username + "\", \"********\") = "
							 + "User Not Found");
					
					throw new PasswordCheckFailedException("INVALID USERNAME/PASSWORD");
				}
				userId = rs.getString(1);
				userStatus = rs.getString(2);
				type = rs.getString(3);
				isTempPassword = rs.getString(4);
				// The cast relies on the driver returning a java.util.Date subclass such as
				// java.sql.Timestamp for these columns.
				expirationDate = (Date) rs.getObject(5);
				lastAccessDate = (Date) rs.getObject(6);
				hashedPassword = rs.getString(7);
				passwordSource = rs.getString(8);
				uuid = rs.getString(9);
				// getInt gives 0 when the stored count is SQL NULL.
				loginFailedAttemptsCount = rs.getInt(10);  
				
				if (rs.next()) {
					_logger.error("checkPassword(\"" + username + "\", \"********\") = " 
							 + " + Duplicate User");
					
					throw new PasswordCheckFailedException("INVALID USERNAME/PASSWORD");
				}
				
				// Status compares ignoring case, but type and the temp-password flag must match
				// exactly; for example a type of "external_user" is treated as internal.
				isSuspended = "Suspended".equalsIgnoreCase(userStatus);
				isExternalUser = "External_User".equals(type);
				isTemporaryPassword = "Y".equals(isTempPassword);
				
				// The name admin, in any case, skips the login-permission check entirely.
				if (!"admin".equalsIgnoreCase(username) && !canAuthenticate(conn, userId, isExternalUser)) {
					_logger.info("checkPassword(\"" + username + "\", \"********\") = "
							 + "Internal authentication for this user is disabled");
					
					throw new PasswordCheckFailedException("Internal authentication for this user is disabled");
				}
			} finally {
				// The lookup statement closes before the later updates reuse the connection; every
				// value needed afterward is already in locals.
				DBUtil.close(stmt, rs);
			}
			
			// Suspension is checked before the password, so a suspended user is refused even with
			// the right password and the failure count does not grow.
			if (isSuspended) {
				_logger.info("checkPassword(\"" + username + "\", \"********\") = "
						 + "ACCOUNT_SUSPENDED");
				
				throw new PasswordCheckFailedException("ACCOUNT_SUSPENDED");
			}
			
			Date now = new Date();
			// A temporary password without an expiration date counts as expired. Example: an
			// expiry of yesterday, or null, refuses, while an expiry later today passes.
			if (isTemporaryPassword && ((expirationDate == null) || expirationDate.before(now))) {	
				_logger.info("checkPassword(\"" + username + "\", \"********\") = "
						 + "Temporary Password Expired");
				
				throw new PasswordCheckFailedException("Temporary Password Expired");
			}
			
			boolean lockoutUser = false;
			// The entered password is hashed with the user's stored source and uuid so the two
			// hashes compare as strings; a null stored hash never matches.
			String enteredPasswordHashed = PasswordUtil.getHashedPassword(passwordSource, password, uuid);
			if ((hashedPassword == null) || !hashedPassword.equals(enteredPasswordHashed)) {
				PreparedStatement stmt1 = null;
				try {
					// The stored count is incremented in the database, read back while the row is
					// locked, and committed before the throw, so concurrent failures each count.
					// Example: with the limit at 5 and a stored count of 4, this failure makes 5
					// and locks the user out.
					stmt1 = conn.prepareStatement(
							"UPDATE application_user SET login_failed_attempts_count = COALESCE(login_failed_attempts_count, 0) + 1 WHERE au_id = ?");
					stmt1.setString(1, userId);
					stmt1.executeUpdate();
					loginFailedAttemptsCount = getCount(conn,
							"SELECT login_failed_attempts_count FROM application_user WHERE au_id = ?",
							Collections.singletonList(userId));
					// The limit is reread from the properties on each failure, so a changed limit
					// applies at once.
					if (loginFailedAttemptsCount >= getNumberOfLoginFailedAttempts(conn)) {
						lockoutUser = true;
					}
						
					conn.commit();
				} finally {
						DBUtil.close(stmt1);
				}
				
				_logger.info("checkPassword(\"" + username + "\", \"********\") = "
						 + "Incorrect Password");
				
				// A lockout goes through the URL adaptor and then raises
				// SSMUserSuspendedException, which checkPassword records as a suspension.
				if (lockoutUser) {
					// lock out the user through the URL adaptor
					SSMUserRegistryUrlAdaptor urlAdaptor = new SSMUserRegistryUrlAdaptor();
					 urlAdaptor.lockoutUser(username);	
					throw new SSMUserSuspendedException("ACCOUNT_SUSPENDED");
				} 
				// Same message as an unknown user, so callers cannot tell a wrong password from a
				// missing name.
				throw new PasswordCheckFailedException("INVALID USERNAME/PASSWORD");
						
			}

			
			// Set last access date and reset the failed attempts count
			if (!"admin".equalsIgnoreCase(username) || lastAccessDate != null || (expirationDate != null && !expirationDate.before(now))) {
				// Every non-admin user gets this update; admin gets it only after an earlier
				// access or with an expiration date not yet past, so a first admin login without
				// an expiry leaves its row untouched.
				PreparedStatement stmt1 = null;
				try {
					stmt1 = conn.prepareStatement(
							"UPDATE application_user SET last_access_date = ?, login_failed_attempts_count = 0 WHERE au_id = ?");
					// Stores the same instant used for the expiry check, as a Timestamp so the
					// time of day is kept.
					stmt1.setTimestamp(1, new Timestamp(now.getTime()));
					stmt1.setString(2, userId);
					stmt1.executeUpdate();
						
					conn.commit();
				} finally {
					DBUtil.close(stmt1);
				}
			}
				
			_logger.info("checkPassword(\"" + username + "\", \"********\") = "
					 + username);
			
			// The cache is cleaned before this user's fresh entry is stored.
			cleanupCache();
			
			Result ret = new Result();
			ret.setList(Collections.singletonList(username));
			// The entry is keyed by the name as typed, with the row id and a one-name Result.
			addToCache(username, userId, ret);
			
			return username;
			
		} catch (SQLException e) {
			_logger.error("checkPassword(\"" + username + "\", \"********\") = "
					 + e.getMessage());
			
			throw new CustomRegistryException(e);
		}
	}

	/**
	 * Returns the names of applications enabled for the row id, in database order, or an empty
	 * list. It does not filter by account or record state.
	 */
	private List<String> getEnabledSuiteApps(Connection conn, String userId) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<String> ret = new ArrayList<String>();
		
		try {
			stmt = conn.prepareStatement(
					"SELECT name FROM suite_application " +
					"WHERE au_id = ? " +
					"AND is_enabled = 1"
			);
			stmt.setString(1, userId);
			rs = stmt.executeQuery();
			
			while (rs.next())
				ret.add(rs.getString(1));
			
			return ret;
			
		} finally {
			DBUtil.close(stmt ,rs);
		}
	}

	/**
	 * Groups are derived, not stored: each user not suspended gets GATEWAY, admin adds every
	 * installed application, and anyone else adds each enabled suite application. A suspended user
	 * gets an empty list, which is returned but not cached. Example: an external user with ECM and
	 * PAY enabled, while external ECM access is off, gets [GATEWAY, PAY].
	 */
	public List<String> getGroupsForUser (
			String username) 
	throws
			EntryNotFoundException, CustomRegistryException, RemoteException 
	{
		// A non-null cached list ends the call without a query.
		List<String> ret = super.getGroupsForUser(username); 
		if (ret != null)
			return ret;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = DBUtil.getConnection();
			
			stmt = conn.prepareStatement(
					"SELECT u.au_id, u.user_status, u.type " +
					"FROM application_account a, " +
					"application_user u " +
					"WHERE a.company_name = ? " +
					"AND a.record_state = 0 " +
					"AND u.aa_id = a.aa_id " +
					"AND UPPER(u.username) = UPPER(CAST(? AS VARCHAR(1024))) " +
					"AND u.record_state = 0"
			);
			stmt.setString(1, "Melnenix");
			stmt.setString(2, username);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				_logger.error("getGroupsForUser(\"" + username + "\") = " 
						+	"User Not Found");
				
				// Unlike checkPassword, a missing name and a duplicate name raise different
				// exceptions here.
				throw new EntryNotFoundException("username [" + username + "] not found");
			}
			String userId = rs.getString(1);
			String userStatus = rs.getString(2);
			String type = rs.getString(3);
			
			if (rs.next()) {
				_logger.error("getGroupsForUser(\"" + username + "\") = " 
						+	"Duplicate User");
				
				throw new CustomRegistryException("duplicate username [" + username + "]");
			}
			
			ret = new ArrayList<String>();
			
			boolean isSuspended = "Suspended".equalsIgnoreCase(userStatus);
			boolean isExternalUser = "External_User".equals(type);
			
			if (isSuspended) {
				_logger.info("getGroupsForUser(\"" + username + "\") = " 
						+ "NONE");
				
				return ret;
			}
				
			ret.add("GATEWAY");
			
			// admin in any case gets the installed applications regardless of its
			// suite_application rows.
			if ("admin".equalsIgnoreCase(username)) {
				List<String> installedApps = getInstalledApps();
				for (String appName : installedApps) {
					ret.add(appName);
				}
			} else {
				for (String app : getEnabledSuiteApps(conn, userId)) {
				  
					// ECM is dropped only for external users and only when its property is off;
					// the property is read once for each ECM entry.
					if ("ECM".equals(app) && 
					    isExternalUser && !isECMAccessEnabledForExternalUsers(conn)  ) { 
					    	continue;
					}
					ret.add(app);
					
				}	
			}
			
			_logger.info("getGroupsForUser(\"" + username + "\") = " 
					+ new XXWriter().toXML(ret));
			
			addToCache(username, ret);
			
			return ret;
			
		} catch (SQLException e) {
			_logger.error("getGroupsForUser(\"" + username + "\") = " 
					+ e.getMessage());
			
			throw new CustomRegistryException(e);
		} finally {
			// Statement and result set close before the connection on every exit, including the
			// early return for a suspended user.
			DBUtil.close(stmt, rs);
			DBUtil.close(conn);
		}
	}
	
	/**
	 * Returns the au_id for a user name, from the cache when present, else from the single
	 * matching live row, then caches the pair. No row raises EntryNotFoundException and a second
	 * row raises CustomRegistryException.
	 */
	public String getUniqueUserId (
			String username ) 
	throws
			EntryNotFoundException, CustomRegistryException, RemoteException
	{
		String userId = super.getUniqueUserId(username);
		if (userId != null)
			return userId;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DBUtil.getConnection();
			
			stmt = conn.prepareStatement(
					"SELECT u.au_id " +
					"FROM application_account a, " +
					"application_user u " +
					"WHERE a.company_name = ? " +
					"AND a.record_state = 0 " +
					"AND u.aa_id = a.aa_id " +
					"AND UPPER(u.username) = UPPER(CAST(? AS VARCHAR(1024))) " +
					"AND u.record_state = 0"
			);
			stmt.setString(1, "Melnenix");
			stmt.setString(2, username);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				_logger.error("getUniqueUserId(\"" + username + "\") = " 
						+ "User Not Found");
				
				throw new EntryNotFoundException("username [" + username + "] not found");
			}
			userId = rs.getString(1);
			
			if (rs.next()) {
				_logger.error("getUniqueUserId(\"" + username + "\") = " 
						+	"Duplicate User");
				
				throw new CustomRegistryException("duplicate username [" + username + "]");
			}
			
			_logger.info("getUniqueUserId(\"" + username + "\") = " + userId);
			
			Result ret = new Result();
			ret.setList(Collections.singletonList(username));
			addToCache(username, userId, ret);
			
			return userId;
			
		} catch (SQLException e) {
			_logger.error("getUniqueUserId(\"" + username + "\") = " 
					+ e.getMessage());
			
			throw new CustomRegistryException(e);
		} finally {
			DBUtil.close(stmt, rs);
			DBUtil.close(conn);
		}
	}
	
	/**
	 * Unlike the other lookups it neither reads nor fills the cache, so every call queries. A null
	 * display_name is returned as null.
	 */
	public String getUserDisplayName (
			String username)
	throws
			EntryNotFoundException, CustomRegistryException, RemoteException
	{

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DBUtil.getConnection();
			
			stmt = conn.prepareStatement(
					"SELECT u.display_name " +
					"FROM application_account a, " +
					"application_user u " +
					"WHERE a.company_name = ? " +
					"AND a.record_state = 0 " +
					"AND u.aa_id = a.aa_id " +
					"AND UPPER(u.username) = UPPER(CAST(? AS VARCHAR(1024))) " +
					"AND u.record_state = 0"
			);
			stmt.setString(1, "Melnenix");
			stmt.setString(2, username);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				_logger.error("getUserDisplayName(\"" + username + "\") = " 
						+ "User Not Found");
				
				throw new EntryNotFoundException("username [" + username + "] not found");
			}
			String displayName = rs.getString(1);
			
			if (rs.next()) {
				_logger.error("getUserDisplayName(\"" + username + "\") = " 
						+	"Duplicate User");
				
				throw new CustomRegistryException("duplicate username [" + username + "]");
			}
			
			_logger.info("getUserDisplayName(\"" + username + "\") = " 
					+ displayName);
			
			return displayName;
			
		} catch (SQLException e) {
			_logger.error("getUserDisplayName(\"" + username + "\") = " 
					+ e.getMessage());
			
			throw new CustomRegistryException(e);
		} finally {
			DBUtil.close(stmt, rs);
			DBUtil.close(conn);
		}
	}
	
	/**
	 * Looks up the user name for a row id, matching au_id exactly. It takes the first row and does
	 * not check for a second. The cache entry uses the stored spelling of the name, whereas
	 * checkPassword caches the typed spelling.
	 */
	public String getUserSecurityName(
			String userId)
	throws
			EntryNotFoundException, CustomRegistryException, RemoteException
	{
		String username = super.getUserSecurityName(userId);
		if (username != null)
			return username;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DBUtil.getConnection();
			
			stmt = conn.prepareStatement(
					"SELECT u.username " +
					"FROM application_account a, " +
					"application_user u " +
					"WHERE a.company_name = ? " +
					"AND a.record_state = 0 " +
					"AND u.aa_id = a.aa_id " +
					"AND u.au_id = ? " +
					"AND u.record_state = 0"
			);
			stmt.setString(1, "Melnenix");
			stmt.setString(2, userId);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				_logger.error("getUserSecurityName(\"" + userId + "\") = " 
						+ "User Not Found");
				
				throw new EntryNotFoundException("userId [" + userId + "] not found");
			}
			username = rs.getString(1);
			
			_logger.info("getUserSecurityName(\"" + userId + "\") = " 
					+ username);
			
			Result ret = new Result();
			ret.setList(Collections.singletonList(username));
			addToCache(username, userId, ret);
			
			return username;
			
		} catch (SQLException e) {
			_logger.error("getUserSecurityName(\"" + userId + "\") = " 
					+ e.getMessage());
			
			throw new CustomRegistryException(e);
		} finally {
			DBUtil.close(stmt, rs);
			DBUtil.close(conn);
		}
	}
	
	/**
	 * Spliced into getUsers so each authentication flag turns its user-type clause on or off
	 * without a bind parameter.
	 */
	final String SQL_TRUE = "(1 = 1)";
	final String SQL_FALSE = "(1 <> 1)";

	/**
	 * Lists live users who could log in: admin, users whose type flag is on, and members of groups
	 * with EnableShowLoginAction 'true', then narrows them by a pattern in which * is a wildcard.
	 * With a positive limit it counts all matches to set hasMore, then fetches the first limit
	 * names in order. Only a call with limit 1 is cached, under the pattern.
	 */
	public Result getUsers (
			String pattern, 
			int limit) 
	throws
			CustomRegistryException, RemoteException
	{
		Result ret = super.getUsers(pattern, limit);
		if (ret != null)
			return ret;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = DBUtil.getConnection();

			// Both flags are read once per call, not per row.
			String authIntUsers = shouldAuthenticateInternalUsers(conn) ? SQL_TRUE : SQL_FALSE; 
			String authExtUsers = shouldAuthenticateExternalUsers(conn) ? SQL_TRUE : SQL_FALSE; 
			
			StringBuffer sql = new StringBuffer(
					"SELECT u.username " + 
					"FROM application_account a, application_user u " + 
					"WHERE a.company_name = ? " + 
					"AND a.record_state = 0 " +
					"AND u.aa_id = a.aa_id " +
					"AND u.record_state = 0 " +
					"AND (UPPER(u.username) = UPPER(CAST(? AS VARCHAR(1024))) " +
					"  OR (" + authIntUsers + " AND u.type = ?) " +
					"  OR (" + authExtUsers + " AND u.type = ?) " +
					"  OR EXISTS ( " +
					"    SELECT * " +
					"    FROM application_user_group " +
					"    WHERE au_id = u.au_id " +
					"    AND group_ref IN ( " +
					"      SELECT DISTINCT ref " +
					"      FROM adf_group " +
					"      WHERE group_id IN ( " +
					"        SELECT DISTINCT group_id " +
					"        FROM adf_configured_property " +
					"        WHERE ref = 'ApplicationUser.EnableShowLoginAction' " +
					"        AND current_value = 'true' " +
					"      ) " +
					"    ) " +
					"  ) " +
					")"
			);
			
			// Order matters: these four values fill the first four placeholders of the base query,
			// and pattern tokens follow in the order their clauses are appended.
			List<String> args = new ArrayList<String>();
			args.add("Melnenix");
			args.add("admin");
			args.add("Internal_User");
			args.add("External_User");
			
			// The pattern is split on *, and each nonempty piece adds one LIKE clause: a leading
			// piece is a prefix, a final piece without a trailing * is a suffix, and the others
			// may appear anywhere. Example: "ab*cd" gives ab% and %cd, "*ab*" gives %ab%, while a
			// null pattern or a lone * adds nothing.
			if (pattern != null) {
				boolean endsWithDelim = pattern.endsWith("*"); 
				String[] exprs = pattern.split("\\*");
				int exprCount = exprs.length;
				boolean first = true;
				boolean lastTokenEmpty = false;
				for (int i = 0; i < exprCount; i++) {
					String token = exprs[i];
					if ("".equals(token)) {
						lastTokenEmpty = true;
					} else {
						// the first token is matched as a prefix unless the pattern starts with a wildcard
						if (first) {
							first = false;
							// While first is still true, lastTokenEmpty can only have been set by
							// a leading *.
							if (!lastTokenEmpty) {
								sql.append("AND u.username LIKE ? || '%' ");
								args.add(token);
								continue;
							}
						}
						if (i == exprCount - 1 && !endsWithDelim) {
							sql.append("AND u.username LIKE '%' || ? ");
							args.add(token);
						} else {
							sql.append("AND u.username LIKE '%' || ? || '%' ");
							args.add(token);
						}
					}

				}
			}
			sql.append("ORDER BY u.username ASC");
			
			boolean more = false;
			String sqlString = null;
			// Example: limit 10 with 25 matches sets hasMore and keeps the first 10 names, since
			// ROWNUM is applied outside the ordered subquery. A limit of zero or less fetches
			// everything without counting.
			if (limit > 0) {
				String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ")";
				int count = getCount(conn, countSql, args);
				more = count > limit;
				sqlString = "SELECT username FROM (" + sql.toString() + ") WHERE ROWNUM <= " + limit; 
			} else
				sqlString = sql.toString();
			
			List<String> users = new ArrayList<String>();

			stmt = conn.prepareStatement(sqlString);

			int argCount = args.size();
			for (int i = 0; i < argCount; i++)
				stmt.setString(i + 1, args.get(i));
			
			rs = stmt.executeQuery();
			
			while (rs.next())
				users.add(rs.getString(1));
			
			ret = new Result();
			ret.setList(users);
			if (more)
				ret.setHasMore();
			
			_logger.info("getUsers(\"" + pattern + "\", " + limit + ") = " 
					+ new XXWriter().toXML(ret));
			
			if (limit == 1)
				addToCache(pattern, ret);
			
			return ret;
			
		} catch (SQLException e) {
			_logger.error("getUsers(\"" + pattern + "\", " + limit + ") = " 
					+ e.getMessage());
			
			throw new CustomRegistryException(e);
		} finally {
			DBUtil.close(stmt, rs);
			DBUtil.close(conn);
		}
	}

	/**
	 * Lists Active users for a group: GATEWAY takes every active user who is admin or has either
	 * user type, and any other name takes those with that suite application enabled. It reads
	 * neither authentication flag nor the cache, and an unknown group name gives an empty list,
	 * not EntryNotFoundException.
	 */
	public Result getUsersForGroup(
			String groupName,
			int limit)
	throws
			NotImplementedException, EntryNotFoundException,
			CustomRegistryException, RemoteException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = DBUtil.getConnection();
			
			// Every name other than GATEWAY is treated as a suite application name and joined
			// through suite_application.
			boolean isSuiteApp = !"GATEWAY".equals(groupName);
			
			StringBuffer sql = new StringBuffer(
					"SELECT u.username " + 
					"FROM application_account a, application_user u"
			);
			
			if (isSuiteApp) {
				sql.append(", suite_application s");
			}
			sql.append(
					" WHERE a.company_name = ? " + 
					"AND a.record_state = 0 " +
					"AND u.aa_id = a.aa_id " +
					"AND u.record_state = 0 " +
					"AND u.user_status = ? " +
					"AND (UPPER(u.username) = UPPER(CAST(? AS VARCHAR(1024))) " +
					"  OR u.type = ? " +
					"  OR u.type = ? " +
					") "
			);
			
			if (isSuiteApp) {
				sql.append("AND s.au_id = u.au_id AND s.is_enabled = 1 AND s.name = ? ");
			}
			sql.append("ORDER BY u.username ASC");
			
			List<String> args = new ArrayList<String>();
			args.add("Melnenix");
			args.add("Active");
			args.add("admin");
			args.add("Internal_User");
			args.add("External_User");

			// The group name is the last placeholder, matching the s.name clause appended after
			// the base conditions.
			if (isSuiteApp) {
				args.add(groupName);
			}
			boolean more = false;
			String sqlString = null;
			// Counting and truncation work as in getUsers.
			if (limit > 0) {
				String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ")";
				int count = getCount(conn, countSql, args);
				more = count > limit;
				sqlString = "SELECT username FROM (" + sql.toString() + ") WHERE ROWNUM <= " + limit; 
			} else
				sqlString = sql.toString();
			
			List<String> users = new ArrayList<String>();
			
			stmt = conn.prepareStatement(sqlString);
			
			int argCount = args.size();
			for (int i = 0; i < argCount; i++)
				stmt.setString(i + 1, args.get(i));

			
			rs = stmt.executeQuery();
			
			while (rs.next())
				users.add(rs.getString(1));
			
			Result ret = new Result();
			ret.setList(users);
			if (more)
				ret.setHasMore();
			
			_logger.info("getUsersForGroup(\"" + groupName + "\", " + limit + ") = " 
					+ new XXWriter().toXML(ret));
			
			return ret;
			
		} catch (SQLException e) {
			_logger.error("getUsersForGroup(\"" + groupName + "\", " + limit + ") = " 
					+ e.getMessage());
			
			throw new CustomRegistryException(e);
		} finally {
			DBUtil.close(stmt, rs);
			DBUtil.close(conn);
		}
	}
	
}
