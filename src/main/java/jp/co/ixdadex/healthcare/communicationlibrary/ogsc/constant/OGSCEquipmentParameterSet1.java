/*
 * Values are stored by ordinal, so NONE is 0 and the order must stay fixed.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant;

/**
 * First equipment parameter set of a device; records carry it by ordinal.
 */
public enum OGSCEquipmentParameterSet1 {
    NONE,
    PARAMETER_1,
    PARAMETER_2,
    PARAMETER_3
}
