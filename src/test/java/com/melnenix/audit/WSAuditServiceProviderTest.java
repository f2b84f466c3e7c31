/*
 * Drives the audit service provider the way the server does: it is loaded by class name, given its
 * properties through the AuditServiceProvider init call, and has one event type and outcome pair
 * made active before each test. Each test sends event maps that start as a successful web login
 * and change single fields, then reads the AUDIT_EVENT_LOG rows back through TestDatabase. The
 * example data is rebuilt before every test, so each test starts with an empty audit log.
 */
package com.melnenix.audit;

import static com.melnenix.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.wsspi.security.audit.AuditServiceProvider;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The audit service provider as the server creates, initializes and calls it. */
class WSAuditServiceProviderTest
{
    /**
     * A fixed creation time with a nonzero millisecond part (123), so the CREATION_DATE check also
     * covers the milliseconds.
     */
    static final Date CREATED = new Date(1700000000123L);

    WSAuditServiceProvider provider;

    @BeforeEach
    void init() throws Exception
    {
        example();
        // Loaded by name as the server loads it, which needs a public no-argument constructor.
        provider = (WSAuditServiceProvider)Class.forName("com.melnenix.audit.WSAuditServiceProvider").newInstance();
        Map<String, String> props = new HashMap<String, String>();
        // With this list, an SSMPortal event is written and an OtherApp event is not, as
        // eventsOutsideTheFiltersWriteNoRow checks.
        props.put("auditApplications", "SSMPortal,/ssm/login");
        props.put("jndiDataSourcePath", "ssmDBnonXA");
        ((AuditServiceProvider)provider).init("SSMAudit", props, new HashMap(), new HashMap());
        // At first only SECURITY_AUTHN with SUCCESS is active, so denied logins write no row until
        // that pair is added.
        provider.setActiveProviderSpec("SECURITY_AUTHN", "SUCCESS");
    }

    /** A successful form login of alice to SSMPortal, with the given fields replaced. */
    static HashMap<String, Object> event(String... keyValues)
    {
        // Sets the fields the tests vary for a web authentication event, as a successful login.
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("EVENT_TYPE", "SECURITY_AUTHN");
        event.put("GlobalInstanceId", 1001L);
        event.put("OutcomeFailureReason", "SUCCESS");
        event.put("Action", "webAuth");
        event.put("ProgName", "SSMPortal");
        event.put("AppUserName", "alice");
        event.put("AuthnType", "challengeResponse");
        event.put("AccessDecision", "authnSuccess");
        event.put("RemoteAddr", "127.0.0.1");
        event.put("CreationTime", CREATED);
        // The arguments are read in pairs; a null value stores null under the key rather than
        // removing it, and an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) event.put(keyValues[i], keyValues[i + 1]);
        return event;
    }

    @Test
    void sendEventWritesAUserAuthRow() throws Exception
    {
        // sendEvent answers with the event's GlobalInstanceId as text.
        assertEquals("1001", provider.sendEvent(event()));
        // SECURITY_AUTHN is written as USER_AUTH, REGISTRY_TYPE adds nothing between the two
        // spaces, and Action and AuthnType make up the comments.
        assertEquals("USER_AUTH SUCCESS alice  action=webAuth,authnType=challengeResponse", value(AUDIT_ROWS));
        // CreationTime is stored as CREATION_DATE and compared as Timestamp text, milliseconds
        // included.
        assertEquals(new Timestamp(CREATED.getTime()).toString(), value("SELECT CREATION_DATE FROM AUDIT_EVENT_LOG"));
        assertEquals("127.0.0.1", value("SELECT REMOTE_ADDRESS FROM AUDIT_EVENT_LOG"));
    }

    @Test
    void activeSpecsAreTheSetPairs()
    {
        // The spec text nests event type, then outcome, then ACTIVE, and holds just the pair set
        // in init.
        assertEquals("{{SECURITY_AUTHN={SUCCESS=ACTIVE}}}", provider.getActiveProviderSpec());
        assertTrue(provider.isActiveProviderSpec("SECURITY_AUTHN", "SUCCESS"));
        // A pair is active only when both its type and its outcome match a set pair.
        assertFalse(provider.isActiveProviderSpec("SECURITY_AUTHN", "DENIED"));
        assertFalse(provider.isActiveProviderSpec("SECURITY_AUTHZ", "SUCCESS"));
    }

    @Test
    void eventsOutsideTheFiltersWriteNoRow() throws Exception
    {
        // An event outside the application filter still gets its id back, though no row is
        // written.
        assertEquals("1001", provider.sendEvent(event("ProgName", "OtherApp")));
        // Each send changes one field: another action, an unauthenticated user, then a denied
        // outcome whose pair is not active yet.
        provider.sendEvent(event("Action", "resourceAccess"));
        provider.sendEvent(event("AppUserName", "/UNAUTHENTICATED"));
        provider.sendEvent(event("OutcomeFailureReason", "DENIED", "AccessDecision", "denied"));
        assertNull(value(AUDIT_ROWS));

        // With DENIED now active, the same denied login is written once its ProgName is
        // /j_security_check.
        provider.setActiveProviderSpec("SECURITY_AUTHN", "DENIED");
        provider.sendEvent(event("OutcomeFailureReason", "DENIED", "AccessDecision", "denied", "ProgName", "/j_security_check", "AuthnType", null));
        // The null AuthnType leaves only the action in the comments.
        assertEquals("USER_AUTH DENIED alice  action=webAuth", value(AUDIT_ROWS));
    }
}
