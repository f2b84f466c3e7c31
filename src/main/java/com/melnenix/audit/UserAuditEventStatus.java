/*
 * Event outcome; the constant name is written to the EVENT_STATUS column.
 */
package com.melnenix.audit;

public enum UserAuditEventStatus {
    SUCCESS,
    DENIED,
    REDIRECT
}
