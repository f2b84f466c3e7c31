/*
 * Defines an audit event: its type, status and creation time, plus the keys of its string data
 * map.
 */
package com.melnenix.audit;

import java.util.Date;
import java.util.HashMap;

public interface UserAuditEvent {

    /**
     * Keys into getEventData. writeEvent reads every key except AUTH_TYPE, and EVENT_TIME must
     * hold epoch milliseconds as a decimal string.
     */
    public static final String AUTH_TYPE = "authType";
    public static final String EVENT_TIME = "eventTime";
    public static final String HOST = "host";
    public static final String REFERER = "Referer";
    public static final String REMOTE_HOST = "remoteHost";
    public static final String REMOTE_ADDR = "remoteAddr";
    public static final String REMOTE_PORT = "remotePort";
    public static final String REQUEST_URL = "requestUrl";
    public static final String SESSION_ID = "sessionId";
    public static final String USER_NAME = "userName";
    public static final String EVENT_COMMENTS = "eventComments";
    public static final String REGISTRY_TYPE = "registryType";
    /**
     * Its value fills the AA_ID column.
     */
    public static final String USER_AA_ID = "ownerId";

    public UserAuditEventType getEventType();
    public UserAuditEventStatus getEventStatus();
    public Date getCreateDate();
    public void setComment(String comment);
    public void setUserName(String userName);
    /**
     * All values are strings, including the port and the time.
     */
    public HashMap<String, String> getEventData();
}
