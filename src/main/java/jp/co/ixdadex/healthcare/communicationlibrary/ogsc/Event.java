/*
 * Enumerates the events a BaseReadingSession queues and processes one at a time on its handler.
 * The base consumes GET_DEVICE_SETTING_OK, GET_VITAL_DATA_OK and GET_VITAL_DATA_COMPLETED_OK
 * itself, and SET_NOTIFICATION_OK only while preparing; it hands every other value to the running
 * profile's handleSetupEvent or handleEvent.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

/**
 * Events handled one at a time by a reading session.
 */
public enum Event {
    /** A notification / indication setting was written. */
    SET_NOTIFICATION_OK,
    /** A notification / indication setting failed and is written again. */
    SET_NOTIFICATION_RETRY,
    /** The device settings were read. */
    GET_DEVICE_SETTING_OK,
    /** One vital data record: the Bundle is keyed by user index. */
    GET_VITAL_DATA_OK,
    /** Every vital data record was read. */
    GET_VITAL_DATA_COMPLETED_OK,

    /**
     * The base never inspects the profile events below; they reach a handler through
     * processEvent's default branch.
     */
    BLP_CHANGE_FEATURE,
    BLP_CHECK_FEATURE_OK,
    BLP_CHANGE_MEASUREMENT,

    GLP_CHANGE_RACP,
    GLP_CHANGE_FEATURE,
    GLP_CHANGE_MEASUREMENT,
    GLP_CHANGE_MEASUREMENT_CONTEXT,
    GLP_CHECK_STORED_RECORD_NUM_OK,
    GLP_CHECK_UNSEND_STORED_RECORD_NUM_OK,
    GLP_CHECK_FEATURE_OK,

    PLXP_CHANGE_PLX_FEATURES,
    PLXP_CHANGE_PLX_SPOTCHECKMEASUREMENT,
    PLXP_CHANGE_RACP,

    /** The wellness-link memory bytes asked for arrived. */
    WLP_MEMORY_READ,
    /** A wellness-link memory write was accepted. */
    WLP_MEMORY_WRITTEN
}
