/*
 * Stored by ordinal like the first set: NONE is 0, and reordering changes stored meanings.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant;

/**
 * Second equipment parameter set of a device; records carry it by ordinal.
 */
public enum OGSCEquipmentParameterSet2 {
    NONE,
    PARAMETER_1,
    PARAMETER_2,
    PARAMETER_3
}
