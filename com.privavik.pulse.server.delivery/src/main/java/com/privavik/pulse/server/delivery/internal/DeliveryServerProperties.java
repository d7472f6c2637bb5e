/*
 * Loads the delivery server's configuration file into a sorted Properties object and publishes
 * selected settings as JVM system properties. getPulseServerProperties() takes the file path from
 * the pulse.configfile system property, or /etc/pulse-server.conf when that property is unset. It
 * loads the file and lets loadSystemPropertiesforPlatform() set the database target, Oracle table
 * names, web root and SQL debug flag. It then copies values between property names using the map
 * from getEclipseLinkPropsMap(). The string constants are the keys used in the file and as system
 * property names.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

public class DeliveryServerProperties {

    public static final String CONFIG_FILENAME = "pulse-server.conf";

    public static final String CONFIG_FILE = "/etc/" + CONFIG_FILENAME;
    public static final String VM_CONFIG_FILE_PROPERTY = "pulse.configfile";
    
    public static final String VM_ENCRYPTION_FILE_OVERRIDE = "pulse.encryptionfile.override";
    public static final String ENCRYPTION_FILE = "";

    /**
     * Read from the configuration file and written back under the same name as a system property.
     */
    public static final String DB_TARGET = "pulse.jdbc.target.database";
    public static final String DB_DRIVER = "pulse.jdbc.driver";
    public static final String DB_URL = "pulse.jdbc.url";
    public static final String DB_USER = "pulse.jdbc.user";
    public static final String DB_PASSWORD = "pulse.jdbc.password";
    public static final String DB_MAX_READ_CON = "pulse.jdbc.read_connections.max";
    public static final String DB_MIN_READ_CON = "pulse.jdbc.read_connections.min";
    public static final String DB_MAX_WRITE_CON = "pulse.jdbc.write-connections.max";
    public static final String DB_MIN_WRITE_CON = "pulse.jdbc.write-connections.min";
    public static final String DB_SQL_DEBUG = "pulse.sql.debug";
    public static final String LIB_FOLDER = "pulse.libfolder";

    /**
     * These eight names are system property keys. They receive shortened table names only when the
     * database target contains "oracle"; otherwise this code leaves them unset.
     */
    public static final String BPREQCAP_TABLE = "com.privavik.pulse.oracle.table.realmblueprintrequiredcapability";
    public static final String SYSCONFIG_TABLE = "com.privavik.pulse.oracle.table.realmblueprintsystemconfiguration";
    public static final String AUTH_GROUP_TABLE = "com.privavik.pulse.oracle.table.realmcustomizedblueprintauthorizedgroup";
    public static final String IUVERMETA_TABLE = "com.privavik.pulse.oracle.table.realminstallableunitversionmeta";
    public static final String AUTH_MEM_TABLE = "com.privavik.pulse.oracle.table.realmcustomizedblueprintauthorizedmember";
    public static final String SFREQCAP_TABLE = "com.privavik.pulse.oracle.table.realmsoftwarerequiredcapability";
    public static final String XREF_CAT_BLUE_TABLE = "com.privavik.pulse.oracle.table.xref_realmcategory_realmblueprint";
    public static final String XREF_CAT_RSOF_TABLE = "com.privavik.pulse.oracle.table.xref_realmcategory_realmsoftware";
    
    public static final String SSL_KEYSTORE = "com.privavik.pulse.ssl.keystore";
    public static final String SSL_ALIAS_PASSWORD = "com.privavik.pulse.ssl.alias.password";
    public static final String SSL_KEYPASSWORD = "com.privavik.pulse.ssl.keystore.password";
    public static final String CONTROL_FILE = "pulse.control.file";
    public static final String SDS_WEB_ROOT_PATH = "com.privavik.pulse.webroot.path";

    public static Properties getPulseServerProperties() {
        HashMap<String, String> jpaToEclipseLinkPropMap = getEclipseLinkPropsMap();

        Properties props = new SortedProperties();

        String configFileName = System.getProperty(VM_CONFIG_FILE_PROPERTY,
                CONFIG_FILE);
        // A missing file fails at once with IllegalStateException. A file that exists but cannot
        // be read gets the same message from the catch below, with the real error attached as the
        // cause.
        if (!new File(configFileName).exists())
            throw new IllegalStateException(
                    "Unable to find a valid configuration file at "
                            + configFileName);

        try {

            FileInputStream inStream = new FileInputStream(configFileName);
            try {
                props.load(inStream);
                // Called inside the try, so a failure while setting system properties is also
                // reported as a configuration-file error.
                loadSystemPropertiesforPlatform(props);
            } finally {
                // The stream is closed whether or not loading succeeds. An exception from close()
                // itself also reaches the catch block.
                inStream.close();
            }

        } catch (Exception ee) {
            IllegalStateException e = new IllegalStateException(
                    "Unable to find a valid configuration file at "
                            + configFileName);
            e.initCause(ee);
            throw e;
        }

        // Configure JPA properties to the Eclipse Link Persistence Provider
        Set<?> propNames = jpaToEclipseLinkPropMap.keySet();
        // Each entry copies the value stored under the map's key to the mapped name and keeps the
        // original key as well.
        for (Object next : propNames) {
            String custPropName = (String) next;
            String eclipseLinkPropName = jpaToEclipseLinkPropMap.get(custPropName);
            props.put(eclipseLinkPropName, props.get(custPropName));
        }

        return props;
    }

    private static HashMap<String, String> getEclipseLinkPropsMap() {
        // map of JPA property names to EclipseLink persistence property names
        return new HashMap<String, String>();
    }

    private static void loadSystemPropertiesforPlatform(Properties props) {
        // default to mysql database unless otherwise indicated in the
        // configuration props
        System.setProperty(DB_TARGET,
                props.getProperty(DB_TARGET, "mysql4"));

        // The test is case-insensitive and looks for a substring, so a target such as Oracle11 or
        // oracle-rac selects the shortened names.
        if (System.getProperty(DB_TARGET).toLowerCase().contains("oracle")) {
            // Oracle table name length limitation is 30 characters, so
            // truncated table names are used

            System.setProperty(BPREQCAP_TABLE,
                    "REALMBLUEPRINTREQUIREDCAPABILI");
            System.setProperty(SYSCONFIG_TABLE,
                    "REALMBLUEPRINTSYSTEMCONFIGURAT");
            System.setProperty(AUTH_GROUP_TABLE,
                    "REALMCUSTOMIZEDBLUEPRINTAUTHOR");
            System.setProperty(AUTH_MEM_TABLE,
                    "REALMCUSTOMIZEDBLUEPRINTAUT_42");
            System.setProperty(SFREQCAP_TABLE,
                    "REALMSOFTWAREREQUIREDCAPABILIT");
            System.setProperty(XREF_CAT_BLUE_TABLE,
                    "XREF_REALMCATEGORY_REALMBLUEPR");
            System.setProperty(XREF_CAT_RSOF_TABLE,
                    "XREF_REALMCATEGORY_REALMSOFTWA");
            System.setProperty(IUVERMETA_TABLE,
                    "REALMINSTALLABLEUNITVERSIONMET");
        }

        // configure the webroot path
        if (props.getProperty(SDS_WEB_ROOT_PATH) != null) {
            System.setProperty(SDS_WEB_ROOT_PATH,
                    props.getProperty(SDS_WEB_ROOT_PATH));
        }

        // turn on SQL debug flag
        boolean sqlDebugFlag = false;
        // Only a case-insensitive "true" enables it, so "yes", "1" or a missing entry all give
        // false. The system property is then always set to either "true" or "false".
        if ("true".equalsIgnoreCase(props.getProperty(DB_SQL_DEBUG))) {
            sqlDebugFlag = true;
        }
        System.setProperty(DB_SQL_DEBUG, String.valueOf(sqlDebugFlag));
    }
}
