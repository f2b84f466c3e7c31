/*
 * Decides, from process-wide static settings, whether an audit event type is recorded, and inserts
 * each recorded event as a row in AUDIT_EVENT_LOG. Settings load lazily: the first getEventFilters
 * call while uninitialized reads the enable flag and the filter list from database properties,
 * then parses the list through setEventFilters. writeEvent checks those settings, binds the
 * event's data map into one insert and commits on the caller's connection.
 */
package com.melnenix.audit;

import com.melnenix.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractUserAuditServiceProvider implements UserAuditServiceProvider {

    /**
     * Only the keys matter. An event type is written when it is a key and logging is enabled, and
     * this class never reads the Boolean value.
     */
    private static ConcurrentHashMap<UserAuditEventType, Boolean> _eventFilters = new ConcurrentHashMap<UserAuditEventType, Boolean>();
    private static Boolean _enabled = true;
    private static boolean _initialized = false;

    public static synchronized void setEventFilters(String strFilters) {
        // Once a parse has completed, later calls are ignored; reloadEventFilters resets the flag
        // to force a new parse.
        if(_initialized) return;
        // Null or "N/A" in any case leaves the map empty, so writeEvent records nothing.
        if(strFilters != null && !"N/A".equalsIgnoreCase(strFilters)) {
            String[] filters = strFilters.split(",");
            for (String filter : filters) {
                // Each token must match a constant name exactly, with no trimming; any other token
                // throws IllegalArgumentException, which leaves _initialized false.
                UserAuditEventType aet = UserAuditEventType.valueOf(filter);
                _eventFilters.put(aet, _enabled);
            }
        }else{
            _eventFilters.clear();
        }
        _initialized = true;
    }

    public static synchronized void reloadEventFilters(String filters) {
        _eventFilters.clear();
        _initialized = false;
        setEventFilters(filters);
    }

    public static synchronized void setEnableAuditEventLog(boolean enable){
        _enabled = enable;
    }

    public static boolean isAuditEventLogEnabled(){
        return _enabled;
    }
    public static ConcurrentHashMap<UserAuditEventType, Boolean> getEventFilters() {
        // A load that fails before parsing completes leaves the flag false, so the next call tries
        // again.
        if(!_initialized){
            initAuditEventLogProperties();
        }
        return _eventFilters;
    }

    private static void initAuditEventLogProperties(){
        Connection con=null;
        try{
            con=DBUtil.getConnection();
            String enabled = DBUtil.getPropertyValue(con, "LOTS.sso.USER_AUDIT_EVENT_LOG_ENABLE");
            // A missing enable property means enabled; any value other than exactly "true"
            // disables logging.
            if(enabled!=null){
                if("true".equals(enabled)){
                    _enabled=true;
                }else{
                    _enabled=false;
                }
            }else{
                _enabled=true;
            }
            String filterValues = DBUtil.getPropertyValue(con,"LOTS.sso.USER_AUDIT_EVENT_FILTER");
            // When enabled and no filter is stored, every type is recorded: the list becomes
            // "USER_AUTH,...,USER_TERMS_OF_USE," and split drops the trailing empty token. When
            // disabled, a missing filter passes null and empties the map.
            if(_enabled && filterValues==null){
                filterValues="";
                for (UserAuditEventType eventType: UserAuditEventType.values()) {
                    filterValues +=eventType.getEventCode()+",";
                }
            }
            AbstractUserAuditServiceProvider.setEventFilters(filterValues);
        }catch(Throwable e){
            e.printStackTrace();
        }finally{
            DBUtil.close(con);
        }
    }
    @Override
    public void writeEvent(Connection con, UserAuditEvent event) {
        // getEventFilters is evaluated first, so a lazy load sets the enable flag before it is
        // read.
        if (!getEventFilters().containsKey(event.getEventType()) || !isAuditEventLogEnabled()) {
            return;
        }
        // AUDIT_ID comes from the sequence; the 14 placeholders follow the remaining columns in
        // order.
        String sql = "INSERT INTO AUDIT_EVENT_LOG (AUDIT_ID, EVENT_TYPE, EVENT_STATUS,SESSION_ID,REMOTE_HOST,REMOTE_ADDRESS,REMOTE_PORT,APP_USER_NAME,REQUEST_URL, CREATION_DATE, HOST, REFERER, EVENT_COMMENTS, REGISTRY_TYPE, AA_ID) VALUES (AUDIT_EVENT_LOG_SEQ.NEXTVAL,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        HashMap<String, String> eventData = event.getEventData();

        PreparedStatement pstmt = null;
        try {
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, event.getEventType().getEventCode());
            pstmt.setString(2, event.getEventStatus().name());
            pstmt.setString(3, eventData.get(UserAuditEvent.SESSION_ID));
            pstmt.setString(4, eventData.get(UserAuditEvent.REMOTE_HOST));
            pstmt.setString(5, eventData.get(UserAuditEvent.REMOTE_ADDR));
            pstmt.setString(6, eventData.get(UserAuditEvent.REMOTE_PORT));
            pstmt.setString(7, eventData.get(UserAuditEvent.USER_NAME));
            pstmt.setString(8, eventData.get(UserAuditEvent.REQUEST_URL));
            // EVENT_TIME must hold epoch milliseconds as a decimal string; a missing or
            // non-numeric value throws before the insert, and the catch below drops the event.
            pstmt.setTimestamp(9, new Timestamp(Long.parseLong(eventData.get(UserAuditEvent.EVENT_TIME))));
            pstmt.setString(10, eventData.get(UserAuditEvent.HOST));
            pstmt.setString(11, eventData.get(UserAuditEvent.REFERER));
            pstmt.setString(12, eventData.get(UserAuditEvent.EVENT_COMMENTS));
            pstmt.setString(13, eventData.get(UserAuditEvent.REGISTRY_TYPE));
            pstmt.setString(14, eventData.get(UserAuditEvent.USER_AA_ID));
            pstmt.executeUpdate();

            // Commits the caller's connection, so any other pending work on it is committed too.
            con.commit();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Only the statement is closed; the connection stays with the caller.
            DBUtil.close(pstmt);
        }
    }
}
