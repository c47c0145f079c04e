package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Characteristic class
 */
public class BLECharacteristic {
    //--------------------------------------------------
    // constant
    //--------------------------------------------------
    /** LOG TAG */
    private static final String TAG = BLECharacteristic.class.getSimpleName();

    /** Characteristic Property(BROADCAST) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_BROADCAST                 = 0x0001;
    /** Characteristic Property(READ) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_READ                      = 0x0002;
    /** Characteristic Property(WRITE_NO_RESPONSE) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_WRITE_NO_RESPONSE         = 0x0004;
    /** Characteristic Property(WRITE) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_WRITE                     = 0x0008;
    /** Characteristic Property(NOTIFY) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_NOTIFY                    = 0x0010;
    /** Characteristic Property(INDICATE) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_INDICATE                  = 0x0020;
    /** Characteristic Property(SIGNED_WRITE) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_SIGNED_WRITE              = 0x0040;
    /** Characteristic Property(EXTENDED_PROPS) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_EXTENDED_PROPS            = 0x0080;
    /** Characteristic Property(NOTIFY_ENCRIPTION_REQUIRED) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_NOTIFY_ENCRIPTION_REQUIRED= 0x0100;
    /** Characteristic Property(INDICATE_ENCRIPTION_REQUIRED) */
    public static final int BLELIB_CHARACTERISTIC_PROPERTY_INDICATE_ENCRIPTION_REQUIRED= 0x0200;

    //--------------------------------------------------
    // variable
    //--------------------------------------------------
    /** Characteristic description */
    private String description = null;
    /** GATT Characteristic */
    private BluetoothGattCharacteristic gattCharacteristic = null;
    /** The service that has this characteristic */
    private BLEService service = null;
    /** Descriptor list */
    private ArrayList<BLEDescriptor> descriptors = null;

    //--------------------------------------------------
    // method
    //--------------------------------------------------
    /**
     * Constructor
     * @param characteristic Characteristic
     * @param bleService Service
     */
    protected BLECharacteristic(BluetoothGattCharacteristic characteristic, BLEService bleService) {
        // LOG
        BleLogger.log(TAG, DebugLog.eLogKind.M, (characteristic == null ? "null" : String.valueOf(characteristic.getUuid())));
        // A null characteristic is recorded as "null" here instead of throwing, so a wrapper can
        // still be built for it.
        this.description = TAG + "(" + (characteristic == null ? "null" : String.valueOf(characteristic.getUuid())) + ")";

        this.gattCharacteristic = characteristic;
        this.service = bleService;

        //-------------------------------------------------
        // descriptor instantiation group
        //-------------------------------------------------
        this.descriptors = new ArrayList<BLEDescriptor>();
        // With no GATT characteristic the descriptor list stays empty, never null, so the lookup
        // methods can iterate it without a check.
        if (this.gattCharacteristic != null) {
            List<BluetoothGattDescriptor> gattDescriptors = this.gattCharacteristic.getDescriptors();
            for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                // Null entries from the platform list are skipped, so every stored descriptor
                // wraps a real GATT descriptor and its getUuid can be called during filtering.
                if (gattDescriptor == null) {
                    // LOG
                    BleLogger.warn(TAG, DebugLog.eLogKind.M, "descriptor is null.");

                    continue;
                }
                // Each descriptor gets this object as its parent. The list is filled only here, in
                // the order the platform returned them.
                BLEDescriptor bleDescriptor = new BLEDescriptor(gattDescriptor, this);
                this.descriptors.add(bleDescriptor);
            }
        }
    }

    /**
     * Return a list of Descriptors in a Characteristic
     * @param uuids Filter by UUID
     * @return Descriptor list
     */
    public BLEDescriptor[] getBleDescriptor(UUID[] uuids) {
        // difine Descriptor list
        ArrayList<BLEDescriptor> tmpDescriptors = new ArrayList<BLEDescriptor>();

        //-------------------------------------------------
        // argument check
        //-------------------------------------------------
        if (uuids == null || uuids.length == 0) {
            // GET All Descriptors from Characteristics descriptor list
            tmpDescriptors = this.descriptors;
        } else {
            // GET Descriptors that match UUID from Characteristics descriptor list
            // compare UUID
            for (UUID descUuid : uuids) {
                // Results follow the order of the filter, then the stored order. A UUID listed
                // twice yields its matches twice, and the filter must not hold a null entry
                // because toString is called on it.
                Iterator<BLEDescriptor> iteDesc = this.descriptors.iterator();
                while (iteDesc.hasNext()) {
                    // Matching uses the string form and ignores case, since the descriptor exposes
                    // its UUID as a String.
                    BLEDescriptor nowDesc = iteDesc.next();

                    // compare UUID between descUuid and nowDesc.getUuid().
                    if (descUuid.toString().equalsIgnoreCase(nowDesc.getUuid())) {
                        tmpDescriptors.add(nowDesc);
                    }
                }
            }
        }

        // toArray copies the references into a new array, so callers changing the result do not
        // change the stored list, even when the unfiltered list was taken directly.
        return tmpDescriptors.toArray(new BLEDescriptor[0]);
    }

    /**
     * Return the Service that is the parent of this characteristic
     * @return BLE Service
     */
    public BLEService getBleService() {
        return this.service;
    }

    /**
     * Returns the GATT Characteristic of the Characteristic.
     * @return GATT Characteristic Object
     */
    public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
        return this.gattCharacteristic;
    }

    /**
     * Return the Property of the Characteristic
     * @return Property (BLELIB_CHARACTERISTIC_PROPERTY_XXXX OR ...)
     */
    public int getProperties() {
        // The raw platform bits are passed through unchanged; the eight constants from BROADCAST
        // to EXTENDED_PROPS share Android's property bit values. Test with AND, e.g. 0x12 means
        // READ and NOTIFY.
        return gattCharacteristic.getProperties();
    }

    /**
     * Get the UUID of the Characteristic.
     * @return UUID
     */
    public String getUuid() {
        // This throws if the wrapper was built with a null characteristic; the same holds for
        // getProperties and getValue.
        return this.gattCharacteristic.getUuid().toString();
    }

    /**
     * Get the value of characteristic.
     * @return Value of Characteristic
     */
    public byte[] getValue() {
        //-------------------------------------------------
        // read characteristic
        //-------------------------------------------------
        // get Characteristic value
        byte[] value = this.gattCharacteristic.getValue();

        // A copy is returned so callers cannot change the array held by the GATT characteristic; a
        // null value stays null.
        return ((value != null) ? value.clone() : null);
    }
}
