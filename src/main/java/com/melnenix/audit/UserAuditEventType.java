/*
 * Audit event kinds; each constant's name serves as a filter token and as the stored EVENT_TYPE
 * code.
 */
package com.melnenix.audit;

public enum UserAuditEventType {

    USER_AUTH,
    USER_LOGIN,
    USER_LOGOUT,
    USER_REDIRECT,
    USER_SUSPENDED,
    USER_TERMS_OF_USE;

    public String getEventCode() {
        return this.name();
    }
}
