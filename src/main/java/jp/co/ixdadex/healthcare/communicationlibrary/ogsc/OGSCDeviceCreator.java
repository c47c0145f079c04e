/*
 * Builds the profile-specific OGSC device wrapper for an OHQDevice from an integer profile type.
 * The static createDevice method is the only entry point. It is synchronized on the class, so
 * concurrent calls run one at a time, and it returns null instead of throwing for a null device or
 * an unknown type.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

public class OGSCDeviceCreator {
    /** Profile Type: WLP */
    public static final int PROFILE_WLP = 0;
    /** Profile Type: ECG */
    public static final int PROFILE_ECG = 3;
    /** Profile Type: BLP */
    public static final int PROFILE_BLP = 2;
    /** Profile Type: GLP */
    public static final int PROFILE_GLP = 1;
    /** Profile Type: PLXP */
    public static final int PROFILE_PLXP = 5;


    /**
     * Factory-pattern method.
     * Returns null if the base device is null or the profile type is unknown.
     */
    synchronized public static OGSCDevice createDevice(int type, OHQDevice baseDevice) {
        OGSCDevice ogscDevice = null;

        OGSCLogger.log("OGSCDeviceCreator", DebugLog.eLogKind.S, type, ", ", baseDevice);

        // The null check comes before the switch, so a null device yields null even for a known
        // profile.
        if (baseDevice == null) {
            OGSCLogger.logWarning("OGSCDeviceCreator", DebugLog.eLogKind.M, "illegal argument");
            return null;
        }

        // Each case builds a new wrapper around the given device, so repeated calls never share a
        // session object. Example: type 2 (PROFILE_BLP) yields a BloodPressureDevice.
        switch (type) {
            case PROFILE_WLP:
                ogscDevice = new OGSCWlpDevice(baseDevice);

                break;

            case PROFILE_GLP:
                ogscDevice = new GlpDevice(baseDevice);

                break;

            case PROFILE_BLP:
                ogscDevice = new BloodPressureDevice(baseDevice);

                break;

            case PROFILE_ECG:
                ogscDevice = new OGSCWlpDevice(baseDevice);

                break;

            case PROFILE_PLXP:
                ogscDevice = new PulseOximeterSpotCheckReader(baseDevice);

                break;

            // Types outside 0, 1, 2, 3 and 5, such as 4, are logged as a warning and give null.
            default:
                OGSCLogger.logWarning("OGSCDeviceCreator", DebugLog.eLogKind.M, "profile(", type, ") is not exist.");
                ogscDevice = null;

                break;
        }

        return ogscDevice;
    }
}
