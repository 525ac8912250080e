/*
 * Holds the repository's table, column and sequence names, the default namespace and the three
 * integer status codes. ServiceDescriptor and ServiceStatusDescriptor implement this interface, so
 * their SQL strings and status checks use the same values.
 */
package com.hp.ov.activator.deployment.repository;

/**
 * Interface created in order to maintain more classes using all or same constants without
 * having to implement all the constants in each class using them.
 *
 */

public interface ServicesConstants
{

    // GLOBAL NAMESPACE--------------------------------------------------------------------
    public static final String GLOBAL_NAMESPACE                     = "GLOBAL";

    // CONNECTION INFORMATION--------------------------------------------------------------
    // Services.
    public static final String SERVICES_TABLE                       = "Services";
    /**
     * ServiceID also appears as the service column of InputParameters and the caller column of
     * ServiceCalls, which ties those rows back to a row here.
     */
    public static final String SERVICES_ID                          = "ServiceID";
    public static final String SERVICES_NAME                        = "Name";
    public static final String SERVICES_NAMESPACE                   = "Namespace";
    public static final String SERVICES_DESCRIPTION                 = "Description";
    public static final String SERVICES_EXECMODE                    = "Execmode";
    /**
     * Enabled stores the status code as text, for example "1" for ENABLED, and is read back
     * through ServiceStatusDescriptor's string constructor.
     */
    public static final String SERVICES_ENABLED                     = "Enabled";

    // Parameters.
    public static final String PARAMETERS_TABLE                     = "Parameters";
    /**
     * Parameter rows are shared by name: storing a parameter reuses the existing ParamID when a
     * row with the same Name is already present.
     */
    public static final String PARAMETERS_ID                        = "ParamID";
    public static final String PARAMETERS_NAME                      = "Name";
    public static final String PARAMETERS_DESCRIPTION               = "Description";

    // Input parameters.
    public static final String IN_PARAMS_TABLE                      = "InputParameters";
    public static final String IN_PARAMS_ID                         = "InputParamID";
    public static final String IN_PARAMS_SERVICE                    = "ServiceID";
    public static final String IN_PARAMS_PARAMETER                  = "ParamID";
    /**
     * Order values count from 1 in list order; checkInputParameter reads this back as the
     * parameter's position within its service.
     */
    public static final String IN_PARAMS_ORDER                      = "ordered";

    // Service Calls
    public static final String SERVICES_CALL_TABLE                  = "ServiceCalls";
    public static final String SERVICES_CALL_ID                     = "CallID";
    public static final String SERVICES_CALL_CALLER                 = "ServiceID";
    /**
     * CalledID is NULL when a service calls nothing; one placeholder call row with order 1 and
     * transactional "1" is written instead.
     */
    public static final String SERVICES_CALL_CALLED                 = "CalledID";
    public static final String SERVICES_CALL_TRANSACTIONAL          = "Transactional";
    public static final String SERVICES_CALL_ORDER                  = "ordered";

    // Call parameters
    public static final String CALL_PARAMS_TABLE                    = "CallParameters";
    /**
     * getValidID checks each newly drawn call-parameter ID for uniqueness against this column.
     */
    public static final String CALL_PARAMS_CALL_ID                  = "CallID";
    public static final String CALL_PARAMS_PARAMETER                = "ParamID";
    public static final String CALL_PARAMS_REQUIRED                 = "Required";
    public static final String CALL_PARAMS_ORDER                    = "ordered";

    // Plugins
    public static final String PLUGINS_TABLE                          = "PARPLUGIN";
    /**
     * A plugin ID of -1 means no plugin: storeBasicData then leaves PLUGINID out of the Services
     * insert.
     */
    public static final String PLUGINS_ID                             = "PLUGINID";
    public static final String PLUGINS_NAME                           = "NAME";
    public static final String PLUGINS_NAMESPACE                      = "NAMESPACE";
    public static final String PLUGINS_DESCRIPTION                    = "DESCRIPTION";
    public static final String PLUGINS_MAJOR_VERSION                  = "MAJOR_VERSION";
    public static final String PLUGINS_MINOR_VERSION                  = "MINOR_VERSION";
    public static final String PLUGINS_REVSION                        = "REVISION";
    public static final String PLUGINS_TIMESTAMP                      = "TIMESTAMP";
    public static final String PLUGINS_PLUGIN_DATA                    = "PLUGIN_DATA";
    public static final String PLUGINS_CLASSNAME                      = "CLASSNAME";
    public static final String PLUGINS_PACKAGENAME                    = "PACKAGENAME";

    // SEQUENCES for Tables----------------------------------------------------------------
    public static final String SERVICES_SEQUENCE                    = "ServicesSequence";
    /**
     * Each sequence name is spliced into a NEXTVAL query on Oracle or a nextval() call otherwise.
     * If a drawn ID already exists and equals Integer.MAX_VALUE, the sequence is dropped and
     * recreated once, starting at 1.
     */
    public static final String PARAMETERS_SEQUENCE                  = "ParametersIDSequence";
    public static final String IN_PARAMS_SEQUENCE                   = "InputParametersSequence";
    public static final String SERVICES_CALL_SEQUENCE               = "ServicesCallSequence";
    public static final String CALL_PARAMS_SEQUENCE                 = "CallParametersSequence";
    public static final String PLUGINS_SEQUENCE                       = "PLUGINIDSequence";

    // STATUSES
    public static final int DISABLED                                = 0;
    public static final int ENABLED                                 = 1;
    /**
     * The statuses form the contiguous range 0..2 that ServiceStatusDescriptor clamps to, so any
     * new code above INVALIDATED would become DISABLED.
     */
    public static final int INVALIDATED                             = 2;

}
