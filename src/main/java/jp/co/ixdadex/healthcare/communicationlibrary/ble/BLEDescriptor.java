package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothGattDescriptor;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Descriptor class
 */
public class BLEDescriptor {
    /**
     * LOG TAG
     */
    private static final String TAG = BLEDescriptor.class.getSimpleName();
    /**
     * GATT Descriptor
     */
    private BluetoothGattDescriptor gattDescriptor = null;
    /**
     * Characteristic that has this Descriptor
     */
    private BLECharacteristic characteristic = null;

    /**
     * Descriptor description
     */
    private String description = null;

    /**
     * Constructor
     *
     * @param descriptor Descriptor
     * @param ble_chara  Characteristic
     */
    protected BLEDescriptor(BluetoothGattDescriptor descriptor, BLECharacteristic ble_chara) {
        // LOG
        BleLogger.log(TAG, DebugLog.eLogKind.M, (descriptor == null ? "null" : String.valueOf(descriptor.getUuid())));
        // A null descriptor is recorded as "null" here, but getUuid and getValue then throw.
        this.description = TAG + "(" + (descriptor == null ? "null" : String.valueOf(descriptor.getUuid())) + ")";

        this.gattDescriptor = descriptor;
        this.characteristic = ble_chara;
    }

    /**
     * Obtain GATT Descriptor from Descriptor.
     *
     * @return GATT Descriptor Object
     */
    protected final BluetoothGattDescriptor getBluetoothGattDescriptor() {
        return this.gattDescriptor;
    }

    /**
     * Get the Characteristic that is the parent of this Descriptor
     *
     * @return Characteristic
     */
    public BLECharacteristic getBleCharacteristic() {
        return this.characteristic;
    }

    /**
     * Get the Descriptor UUID
     *
     * @return UUID
     */
    public String getUuid() {
        // UUID.toString gives lower-case hex, which is why lookups compare with equalsIgnoreCase.
        return this.gattDescriptor.getUuid().toString();
    }

    /**
     * Get the value of a Descriptor
     *
     * @return Value of Descriptor
     */
    public byte[] getValue() {
        //-------------------------------------------------
        // read Descriptors
        //-------------------------------------------------
        // Get Descriptor value
        byte[] value = this.gattDescriptor.getValue();

        // A copy is returned so callers cannot change the array held by the GATT descriptor; a
        // null value stays null.
        return ((value != null) ? value.clone() : null);
    }
}
