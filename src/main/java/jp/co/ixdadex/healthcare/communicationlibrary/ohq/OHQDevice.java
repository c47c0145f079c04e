/*
 * Defines the device operations sessions use and the constants they exchange: the connection
 * states that getConnectionState and the connection listener report, and the write types
 * writeCharacteristic accepts. Operation outcomes reach the characteristic listener, so a returned
 * ErrorInfo covers only the request itself.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEService;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnCharacteristicListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnConnectionStateChangeListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * A health device as the sessions see it: connect (services are discovered before CONNECTED is
 * reported), find services and characteristics, read / write / set notifications one operation at
 * a time, receive notified values, disconnect. Results come through the listeners.
 */
public abstract class OHQDevice {
    /**
     * Values as getConnectionState returns them and as the connection listener receives them.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /** Write type for writeCharacteristic: with response. */
    public static final int WRITE_TYPE_DEFAULT = 0;
    /** Write type for writeCharacteristic: without response. */
    public static final int WRITE_TYPE_NO_RESPONSE = 1;

    /**
     * Hardware address; OHQBleDevice also uses it as the AppDetector key.
     */
    public abstract String getAddress();

    public abstract String getLocalName();

    public abstract int getRssi();

    /** One of STATE_*. */
    public abstract int getConnectionState();

    /** Connects; listener gets CONNECTED (services discovered) or DISCONNECTED with the error. */
    public abstract ErrorInfo connect(OHQOnConnectionStateChangeListener listener);

    public abstract ErrorInfo disconnect();

    /** Listener of read / write / notification results and notified values (null to clear). */
    public abstract void setOnCharacteristicListener(OHQOnCharacteristicListener listener);

    /** Discovered services whose UUID is in uuids (null or empty: all); empty before discovery. */
    public abstract BLEService[] getServices(UUID[] uuids);

    /** The characteristic of the service, or null. */
    public abstract BLECharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid);

    /**
     * The value read arrives through onCharacteristicRead of the characteristic listener.
     */
    public abstract ErrorInfo readCharacteristic(BLECharacteristic characteristic);

    /** writeType: WRITE_TYPE_DEFAULT or WRITE_TYPE_NO_RESPONSE. */
    public abstract ErrorInfo writeCharacteristic(BLECharacteristic characteristic, byte[] data, int writeType);

    /** Enables / disables notification, or indication where the characteristic only indicates. */
    public abstract ErrorInfo setNotification(BLECharacteristic characteristic, boolean enable);
}
