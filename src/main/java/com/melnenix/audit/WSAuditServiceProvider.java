/*
 * Adapts the server's audit service provider interface to the audit table. init records the
 * audited program names, the server's event filter settings and the JNDI data source location. For
 * each incoming event map, sendEvent checks type and outcome against those filters and the shared
 * event filters. It skips resource-access checks, unlisted programs and unauthenticated users,
 * turns the rest into a USER_AUTH event and writes it through the inherited insert on a fresh
 * connection.
 */
package com.melnenix.audit;

import com.melnenix.util.DBUtil;
import com.ibm.websphere.security.ProviderFailureException;
import com.ibm.ws.security.audit.AuditEventSettings;
import com.ibm.wsspi.security.audit.AuditServiceProvider;
import com.ibm.wsspi.security.audit.GenericEvent;
import com.ibm.wsspi.security.audit.GenericEventException;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WSAuditServiceProvider extends AbstractUserAuditServiceProvider implements AuditServiceProvider{


    private AuditEventSettings _aes;
    /**
     * Nested map from event type to a map of outcome to a non-null marker; isActiveProviderSpec
     * needs a match at both levels.
     */
    private ConcurrentHashMap _auditFilterSettings;
    private ConcurrentHashMap _auditOutcomeSettings;
    private ConcurrentHashMap _auditPrograms;
    private static final String SSM_DATA_SOURCE = "ssmDBnonXA";
    private String _dataSourceName = null;
    private String _dataSourceContext = null;
    public WSAuditServiceProvider(){
	_auditFilterSettings = new ConcurrentHashMap();
        _auditOutcomeSettings = new ConcurrentHashMap();
        _auditPrograms = new ConcurrentHashMap();
    }

    public void init(String name, Map properties, Map secProps, Map keyProperties)
            throws ProviderFailureException {

        // Receive AuditEventSettings like so:
        _aes = new AuditEventSettings();
        // Replaces the maps made by the constructor with the server's current settings.
        _auditFilterSettings = _aes.getFilterSettings();
        _auditOutcomeSettings = _aes.getOutcomeSettings();
	String auditPrograms = (String)properties.get("auditApplications");
        if( auditPrograms != null){
                // Names are split on commas without trimming, so each must match the ProgName
                // value exactly.
                String programs[] = auditPrograms.split(",");
                for( String p: programs )
                       _auditPrograms.putIfAbsent( p, "ACTIVE" );
        }

        // always audit Jalvolio 6.0 and the SSO login
        _auditPrograms.putIfAbsent("Jalvolio 6.0", "ACTIVE");
        _auditPrograms.putIfAbsent("/j_security_check", "ACTIVE");

        _dataSourceContext = (String)properties.get("jndiContext");
        _dataSourceName = (String)properties.get("jndiDataSourcePath");
        // Without a configured path the default data source name is used; the context may stay
        // null.
        if( _dataSourceName == null)
            _dataSourceName = SSM_DATA_SOURCE;
    }

    public void refresh(Map map) throws ProviderFailureException {
    }

    public Object getEvent(String eventId) throws ProviderFailureException {

        return null;
    }

    public String sendEvent(Object auditEvent) throws ProviderFailureException {


        SimpleUserAuditEvent userAudit = null;
        // The event must be a HashMap; it is copied before values are read.
        HashMap props = new HashMap((HashMap)auditEvent);
        String eventType=(String)props.get("EVENT_TYPE");
        Long globalInstanceId = (Long)props.get("GlobalInstanceId");
        String outCome = (String)props.get("OutcomeFailureReason");
        String action=(String)props.get("Action");
        String programName=(String)props.get("ProgName");
        String appUserName=(String)props.get("AppUserName");
        String authnType=(String)props.get("AuthnType");
        // isActiveProviderSpec also sets up the data source on first use, so it runs before any
        // write.
        boolean isActive=isActiveProviderSpec(eventType, outCome);
        // Authentication events with action resourceAccess are excluded even when their type is
        // active.
        boolean isResource="SECURITY_AUTHN".equalsIgnoreCase(eventType) && "resourceAccess".equalsIgnoreCase(action);
        if( isActive && !isResource && _auditPrograms.containsKey(programName)){
            // Unauthenticated users are acknowledged with the instance id but not written.
            if("/UNAUTHENTICATED".equalsIgnoreCase(appUserName)){
                return globalInstanceId.toString();
            }
            try{

                String accessDecision =  (String) props.get("AccessDecision");

                Date creationTime = (Date)props.get("CreationTime");
                String sessionId =(String) props.get("SessionId");
                String remoteAddr = (String )props.get("RemoteAddr");
                String remotePort = (String)props.get("RemotePort");
                String remoteHost = (String)props.get("RemoteHost");
                String registryType = (String)props.get("RegistryType");
                UserAuditEventStatus status = null;
                // Decisions map to a status case-insensitively; any other value leaves status
                // null, and writeEvent then catches the failure and writes no row.
                if ("authnSuccess".equalsIgnoreCase(accessDecision)) {
                    status = UserAuditEventStatus.SUCCESS;
                } else if ("denied".equalsIgnoreCase(accessDecision)) {
                    status = UserAuditEventStatus.DENIED;
                } else if ("authnRedirect".equalsIgnoreCase(accessDecision)) {
                    status = UserAuditEventStatus.REDIRECT;
                }

                // The user name is filled from AppUserName below, and the constructor's EVENT_TIME
                // is overwritten with the server's creation time.
                userAudit = new SimpleUserAuditEvent(UserAuditEventType.USER_AUTH,status, null);
                HashMap<String, String> eventData = userAudit.getEventData();

                StringBuilder eventComments = new StringBuilder();
                // Example: action "authn" and authnType "BASIC" give
                // "action=authn,authnType=BASIC"; with neither, the comment is empty.
                if(action!=null){
                    eventComments.append("action=").append(action);
                }
                if(authnType!=null){
                    if(eventComments.length()>0){
                        eventComments.append(",");
                    }
                    eventComments.append("authnType=").append(authnType);
                }
                eventData.put(UserAuditEvent.REMOTE_HOST, remoteHost);
                eventData.put(UserAuditEvent.REMOTE_ADDR, remoteAddr);
                eventData.put(UserAuditEvent.REMOTE_PORT, remotePort);
                eventData.put(UserAuditEvent.SESSION_ID,sessionId);
                eventData.put(UserAuditEvent.USER_NAME, appUserName);
                eventData.put(UserAuditEvent.REGISTRY_TYPE, registryType);
                eventData.put(UserAuditEvent.EVENT_COMMENTS, eventComments.toString());
                // A missing CreationTime throws here and surfaces as ProviderFailureException.
                eventData.put(UserAuditEvent.EVENT_TIME,String.valueOf(creationTime.getTime()));
                writeEvent(userAudit);
            }catch(Throwable ee){
                throw new ProviderFailureException(ee.getMessage());
            }	 
        }
        // The global instance id is returned whether or not a row was written.
        return globalInstanceId.toString();
    }

    /**
     * Returns null; events are recorded only through the single-argument Object form.
     */
    public String sendEvent(Object auditEvent, int option1, int option2)
            throws ProviderFailureException {

        return null;
    }

    public boolean isActiveProviderSpec(String auditEventType, String auditOutcome) {

        // Configures the shared data source from init's values the first time it is needed, so
        // init must have run.
        if(!DBUtil.isDataSourceInitialized()){
            DBUtil.setJndiContext(_dataSourceContext);
            DBUtil.setJndiDataSourcePath(_dataSourceName);
            DBUtil.initializeDataSource();
        }
        // With shared logging enabled, a USER_AUTH type missing from the shared filters rejects
        // every event; with logging disabled this check is skipped.
        if(isAuditEventLogEnabled()){
           if(!getEventFilters().containsKey(UserAuditEventType.USER_AUTH)){
               return false;
           }
        }
        // Active only when the event type has an outcome map holding this outcome.
        ConcurrentHashMap o = (ConcurrentHashMap)_auditFilterSettings.get(auditEventType );
        if( o != null && o.get(auditOutcome) != null )
                return true;

        return false;
    }

    public void resetActiveProviderSpec(String auditEventType, String auditOutcome) {

        // removing an (event type, outcome) pair is not supported
    }

    public void setActiveProviderSpec(String auditEventType, String auditOutcome) {

        // Reuses the type's outcome map or starts a new one, and leaves _auditOutcomeSettings
        // pointing at it.
        if( !_auditFilterSettings.containsKey(auditEventType))
            _auditOutcomeSettings = new ConcurrentHashMap();
        else
            _auditOutcomeSettings = (ConcurrentHashMap)_auditFilterSettings.get( auditEventType );
    	_auditOutcomeSettings.putIfAbsent(auditOutcome, "ACTIVE");

    	// Example: on empty settings, setting SECURITY_AUTHN with SUCCESS yields
    	// {SECURITY_AUTHN={SUCCESS=ACTIVE}}; a second outcome joins the same inner map.
    	if ( _auditFilterSettings.containsKey(auditEventType)) {
           _auditFilterSettings.replace(auditEventType, _auditOutcomeSettings);
    	}
    	else
           _auditFilterSettings.put(auditEventType, _auditOutcomeSettings);
    }

    /**
    *
    * @return a string representing the event types and their outcomes.
    */
    public String getActiveProviderSpec() {

            // Adds a brace pair around the map's text, e.g. {{SECURITY_AUTHN={SUCCESS=ACTIVE}}}.
            String s = "{";
            s = s.concat(_auditFilterSettings.toString()).concat("}");
            return s;
    }



    public void close() throws GenericEventException {
    }

    public String sendEvent(GenericEvent event) throws GenericEventException {
       return null;
    }

    public String[] sendEvents(GenericEvent[] events) throws GenericEventException {
       return null;
    }

    public void writeEvent(UserAuditEvent event) {
       // Opens a connection for the inherited insert, which commits on it but leaves closing to
       // this method.
       Connection con = DBUtil.getConnection();
       writeEvent(con, event);
       DBUtil.close(con);
    }


}
