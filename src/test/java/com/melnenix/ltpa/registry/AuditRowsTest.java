/*
 * Checks that checkPassword writes audit rows only as the database settings and the static
 * switches on AbstractUserAuditServiceProvider allow. The database disables the log, so the first
 * login writes nothing; switching the log on and loading USER_AUTH lets a success and a failure
 * through; a filter without USER_AUTH then stops further rows.
 */
package com.melnenix.ltpa.registry;

import static com.melnenix.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.websphere.security.PasswordCheckFailedException;
import com.melnenix.audit.AbstractUserAuditServiceProvider;
import org.junit.jupiter.api.Test;

/** The audit rows that checkPassword writes, as the LOTS.sso settings and the static setters filter them. */
class AuditRowsTest
{
    @Test
    void checkPasswordWritesTheRowsThatTheSettingsLetThrough() throws Exception
    {
        example();
        // With the log disabled in the database, the USER_AUTH filter alone lets no row through.
        sql("INSERT INTO adf_configured_property (ref, current_value) VALUES ('LOTS.sso.USER_AUDIT_EVENT_LOG_ENABLE', 'no')");
        sql("INSERT INTO adf_configured_property (ref, current_value) VALUES ('LOTS.sso.USER_AUDIT_EVENT_FILTER', 'USER_AUTH')");
        SSMUserRegistry registry = registry();
        registry.checkPassword("alice", "alice-pass");
        assertNull(value(AUDIT_ROWS));

        // These setters change static state, so it outlives this test unless something resets it.
        AbstractUserAuditServiceProvider.setEnableAuditEventLog(true);
        AbstractUserAuditServiceProvider.reloadEventFilters("USER_AUTH");
        registry.checkPassword("alice", "alice-pass");
        assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword("bob", "wrong"));
        // Rows come in AUDIT_ID order; the denied row carries the refusal message as its comments.
        assertEquals("USER_AUTH SUCCESS alice SSM_USER_REGISTRY ; USER_AUTH DENIED bob SSM_USER_REGISTRY INVALID USERNAME/PASSWORD", value(AUDIT_ROWS));

        AbstractUserAuditServiceProvider.reloadEventFilters("USER_LOGIN,USER_SUSPENDED");
        registry.checkPassword("alice", "alice-pass");
        // Still two rows, since USER_AUTH has left the filter.
        assertEquals(2, Integer.parseInt(value("SELECT COUNT(*) FROM AUDIT_EVENT_LOG")));
    }
}
