// Stand-in for the application server's audit service provider SPI: only what the host stand-in calls.
package com.ibm.wsspi.security.audit;

import com.ibm.websphere.security.ProviderFailureException;

import java.util.Map;

public interface AuditServiceProvider
{
    void init(String name, Map properties, Map secProps, Map keyProperties) throws ProviderFailureException;
}
