/*
 * Groups the user enum of equipment data in a class that cannot be instantiated.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant;

/**
 * Equipment data definitions.
 */
public final class OCLEquipmentData {
    private OCLEquipmentData() {
    }

    /**
     * User of an equipment data item; the ordinal is the user index the sessions use
     * (COMMON = 0 for data of the device itself, ID1 = user 1, ...).
     */
    public enum EquipmentDataUser {
        /**
         * Adding a constant anywhere but the end would shift the user indexes.
         */
        COMMON,
        ID1,
        ID2,
        ID3,
        ID4
    }
}
