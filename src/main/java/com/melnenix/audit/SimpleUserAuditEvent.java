/*
 * Holds one audit event: a fixed type and status, the creation time, and a string map that
 * writeEvent reads column values from.
 */
package com.melnenix.audit;

import java.util.Date;
import java.util.HashMap;

public class SimpleUserAuditEvent implements UserAuditEvent {

    private UserAuditEventType _eventType;
    private UserAuditEventStatus _eventStatus;
    private Date _createDate;
    private HashMap<String,String> _eventData=new HashMap<String, String>();

    public SimpleUserAuditEvent(UserAuditEventType eventType, UserAuditEventStatus eventStatus, String userName){
        this._eventType = eventType;
        this._eventStatus = eventStatus;
        // The creation time is kept as a Date and also, as epoch milliseconds, under EVENT_TIME,
        // the form writeEvent parses.
        this._createDate = new Date();
        _eventData.put(UserAuditEvent.USER_NAME,userName);
        _eventData.put(UserAuditEvent.EVENT_TIME,String.valueOf(this._createDate.getTime()));
    }

    public UserAuditEventType getEventType() {
        return this._eventType;
    }

    public UserAuditEventStatus getEventStatus() {
        return this._eventStatus;
    }

    public Date getCreateDate() {
        return this._createDate ;
    }

    /**
     * Returns the live map, so callers add or overwrite fields directly, as the setters below do.
     */
    public HashMap<String, String> getEventData() {
        return this._eventData;
    }

    public void setUserName(String userName){
        this.getEventData().put(UserAuditEvent.USER_NAME,userName);
    }

    public void setComment(String comment) {
       this.getEventData().put(UserAuditEvent.EVENT_COMMENTS,comment);
    }
}
