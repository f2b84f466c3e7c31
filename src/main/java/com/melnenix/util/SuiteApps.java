/*
 * Maps short suite application codes to display names and records which codes are installed, read
 * once from the suite.apps system property into a singleton. Callers use getInstance, then
 * getInstalledAppNames, and may supply the list through setInstalledAppNames only while it is
 * still null.
 */
package com.melnenix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuiteApps
{
    private static final String SUITE_APPS = "suite.apps";
    public static final String SLM = "SLM";
    public static final String ECM = "ECM";
    public static final String ESP = "ESP";
    public static final String SPEND = "Spend";
    public static final String PGM = "PGM";

    public static final String SUPPLIER_LIFECYCLE_MANAGEMENT = "Supplier Lifecycle Management";
    public static final String CONTRACT_MANAGEMENT = "Contract Management";
    public static final String SOURCING = "Sourcing";
    public static final String SPEND_ANALYSIS = "Spend Analysis";
    public static final String PROGRAM_MANAGEMENT = "Program Management";
    
    public static final List<String> SUITE_APP_NAMES = Arrays.asList(new String[]{SLM, ESP, ECM, SPEND, PGM});
    
    public static final Map<String, String> SUITE_APP_MAP = getSuiteAppCodeToNameMap();
    
    private static Map<String, String> getSuiteAppCodeToNameMap()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put(SLM, SUPPLIER_LIFECYCLE_MANAGEMENT);
        map.put(ECM, CONTRACT_MANAGEMENT);
        map.put(ESP, SOURCING);
        map.put(SPEND, SPEND_ANALYSIS);
        map.put(PGM, PROGRAM_MANAGEMENT);
        return map;
    }
    
    /**
     * Lookup is exact and case-sensitive: "SLM" gives Supplier Lifecycle Management, while "slm"
     * or an unknown code gives null.
     */
    public static String getDisplayName(String name)
    {
        return SUITE_APP_MAP.get(name);
    }

    /**
     * Static fields initialise in declaration order, so SUITE_APP_NAMES is already set when this
     * constructor reads it; moving this line above it would leave that list null there.
     */
    private static SuiteApps s_instance = new SuiteApps();

    private List<String> _installedAppNames = null;

    private SuiteApps()
    {
        // Get list of installed product names from system property
        String suiteAppsProperty = System.getProperty(SUITE_APPS);

    
        // An absent or blank property leaves the list null so the setter can still fill it; a
        // property with no known codes gives an empty list, which blocks the setter.
        if (suiteAppsProperty != null && suiteAppsProperty.trim().length() > 0)
        {
            _installedAppNames = new ArrayList<String>();
            // Pieces are not trimmed and output follows SUITE_APP_NAMES order, so "ECM,SLM,XYZ"
            // yields [SLM, ECM], while "SLM, ECM" yields only [SLM].
            List<String> suiteApps = Arrays.asList(suiteAppsProperty.split(","));
            for (String appName : SUITE_APP_NAMES)
            {
                if (suiteApps.contains(appName))
                {
                    _installedAppNames.add(appName);
                }
            }
        }
    }

    public static SuiteApps getInstance()
    {
        return s_instance;
    }

    public List<String> getInstalledAppNames()
    {
        return _installedAppNames;
    }

    // Only takes effect if no installed app names have been set yet
    public void setInstalledAppNames(List<String> installedAppNames)
    {
        if (_installedAppNames == null)
        {
            _installedAppNames = installedAppNames;
        }
    }
}
