// Stand-in for the application server's audit event settings: the active (event type, outcome) maps, empty at start.
package com.ibm.ws.security.audit;

import java.util.concurrent.ConcurrentHashMap;

public class AuditEventSettings
{
    private final ConcurrentHashMap filterSettings = new ConcurrentHashMap();
    private final ConcurrentHashMap outcomeSettings = new ConcurrentHashMap();

    public ConcurrentHashMap getFilterSettings()
    {
        return filterSettings;
    }

    public ConcurrentHashMap getOutcomeSettings()
    {
        return outcomeSettings;
    }
}
