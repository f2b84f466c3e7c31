/*
 * Contract for recording one audit event on a caller-supplied database connection.
 */
package com.melnenix.audit;

import java.sql.Connection;

public interface UserAuditServiceProvider {

    public void writeEvent(Connection con, UserAuditEvent event);
}
