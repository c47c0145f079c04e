package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Service class
 */
public class BLEService {
    /** LOG TAG */
    private static final String TAG = BLEService.class.getSimpleName();
    /** GATT Service object */
    private BluetoothGattService gattService = null;
    /** The list that held Characteristic */
    private ArrayList<BLECharacteristic> characteristics = null;

    /** Description of Service */
    private String description = null;

    /**
     * Constructor
     * @param service Service object
     */
    protected BLEService(BluetoothGattService service) {
        // LOG
        BleLogger.log(TAG, DebugLog.eLogKind.M, (service == null ? "null" : String.valueOf(service.getUuid())));
        // A null service is recorded as "null" here, but getUuid then throws.
        this.description = TAG + "(" + (service == null ? "null" : String.valueOf(service.getUuid())) + ")";

        this.gattService = service;

        //-------------------------------------------------
        // characteristic instantiation group
        //-------------------------------------------------
        // definition of Characteristic list
        this.characteristics = new ArrayList<BLECharacteristic>();
        // Without a GATT service the characteristic list stays empty, never null.
        if (this.gattService != null) {
            // get list of Characteristic
            List<BluetoothGattCharacteristic> gattCharacteristics = this.gattService.getCharacteristics();
            // generate Characteristic object
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic == null) {
                    // LOG
                    BleLogger.warn(TAG, DebugLog.eLogKind.M, "characteristic is null.");
                }
                BLECharacteristic bleCharacteristic = new BLECharacteristic(gattCharacteristic, this);
                this.characteristics.add(bleCharacteristic);
            }
        }
    }

    /**
     * Returns the list of Characteristics in a Service
     * @param uuids Filter by UUID
     * @return list of Charactristics
     */
    public BLECharacteristic[] getBleCharacteristics(UUID[] uuids) {
        // definition of Characteristic list
        BLECharacteristic[] arrayCharacteristic = null;      // Characteristic arraylist(return value)
        ArrayList<BLECharacteristic> tmpCharacteristics = new ArrayList<BLECharacteristic>();

        //-------------------------------------------------
        // argument check
        //-------------------------------------------------
        if (uuids == null || uuids.length == 0) {
            // get List of Characteristics from entire Characteristic list held by Service
            arrayCharacteristic = new BLECharacteristic[this.characteristics.size()];
            // With no filter the array holds every characteristic in stored order; it is a new
            // array, so changing it leaves the service's list alone.
            int count = 0;
            Iterator<BLECharacteristic> ite = this.characteristics.iterator();
            while (ite.hasNext()) {
                arrayCharacteristic[count] = ite.next();
                count++;
            }
        } else {
            // get List of Characteristic matched with UUID from entire Characteristic list held by Service
            // judge whether UUID is corresponding
            for (UUID charaUuid : uuids) {
                // Matches are grouped per filter UUID in filter order. A UUID listed twice repeats
                // its matches, and the filter must not hold a null entry because toString is
                // called on it.
                Iterator<BLECharacteristic> iteChara = this.characteristics.iterator();
                while (iteChara.hasNext()) {
                    BLECharacteristic nowChara = iteChara.next();

                    // compare UUID between charaUuid and nowChara.getUuid()
                    if (charaUuid.toString().equalsIgnoreCase(nowChara.getUuid())) {
                        tmpCharacteristics.add(nowChara);
                    }
                }
            }
            // transform List to BLECharacteristic type array
            arrayCharacteristic = tmpCharacteristics.toArray(new BLECharacteristic[0]);
        }

        return arrayCharacteristic;
    }

    /**
     * Get the UUID of a Service.
     * @return UUID
     */
    public String getUuid() {
        // This throws if the wrapper was built with a null service.
        UUID uuid = this.gattService.getUuid();
        // The short form of the service UUID is reported as the full form, so callers see a single
        // value whichever form the GATT service carries.
        if(uuid.compareTo(BLEUuids.Service.IXDADEX_WELLNESS_LINK_SHORT) == 0) {
            uuid = BLEUuids.Service.IXDADEX_WELLNESS_LINK;
        }
        return uuid.toString();
    }
}
