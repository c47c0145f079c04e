/*
 * analyze decodes bits 0 to 7 of the first uint16 into SupportedFlags. It then uses the two lowest
 * bits to decide which optional fields follow and how long the data must be, returning null when
 * the data is too short. The optional fields are read at a running offset: a 2-byte measurement
 * status support, then a 3-byte device and sensor status support.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer;

/**
 * Decodes the PLX Features characteristic: supported features (uint16), then the measurement
 * status support (uint16) and the device and sensor status support (uint24) when announced.
 */
public class PulseOximeterFeaturesAnalyzer {

    public static class SupportedFlags {
        public int mMeasurementStatusSupportBit;
        public int mDeviceAndSensorStatusSupportBit;
        public int mMeasurementStorageForSpotCheckMeasurementsBit;
        public int mTimestampForSpotCheckMeasurementsBit;
        public int mSpO2PRFastMetricBit;
        public int mSpO2PRSlowMetricBit;
        public int mPulseAmplitudeIndexFieldBit;
        public int mMultipleBondsBit;
    }

    public final SupportedFlags mSupportedFlags = new SupportedFlags();
    /**
     * Both stay 0 when not announced; the support bits in mSupportedFlags tell an absent field
     * from an announced zero.
     */
    public int mMeasurementStatusSupport;
    public int mDeviceAndSensorStatusSupport;

    /**
     * @return the decoded features, null when the data is missing or shorter than its flags say
     */
    public static PulseOximeterFeaturesAnalyzer analyze(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        PulseOximeterFeaturesAnalyzer f = new PulseOximeterFeaturesAnalyzer();
        int value = DateTimeAnalyzer.uint16(data, 0);
        SupportedFlags s = f.mSupportedFlags;
        s.mMeasurementStatusSupportBit = DateTimeAnalyzer.bit(value, 0);
        s.mDeviceAndSensorStatusSupportBit = DateTimeAnalyzer.bit(value, 1);
        s.mMeasurementStorageForSpotCheckMeasurementsBit = DateTimeAnalyzer.bit(value, 2);
        s.mTimestampForSpotCheckMeasurementsBit = DateTimeAnalyzer.bit(value, 3);
        s.mSpO2PRFastMetricBit = DateTimeAnalyzer.bit(value, 4);
        s.mSpO2PRSlowMetricBit = DateTimeAnalyzer.bit(value, 5);
        s.mPulseAmplitudeIndexFieldBit = DateTimeAnalyzer.bit(value, 6);
        s.mMultipleBondsBit = DateTimeAnalyzer.bit(value, 7);
        // Example: features 0x0003 need 2 + 2 + 3 = 7 bytes; 0x0002 needs 5, with the device
        // status starting at offset 2.
        if (data.length < 2 + s.mMeasurementStatusSupportBit * 2 + s.mDeviceAndSensorStatusSupportBit * 3) {
            return null;
        }
        int pos = 2;
        if (s.mMeasurementStatusSupportBit == 1) {
            f.mMeasurementStatusSupport = DateTimeAnalyzer.uint16(data, pos);
            pos += 2;
        }
        if (s.mDeviceAndSensorStatusSupportBit == 1) {
            // Assembled little-endian from three bytes into 0 to 0xFFFFFF; bytes 01 02 03 give
            // 0x030201.
            f.mDeviceAndSensorStatusSupport = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
                    | ((data[pos + 2] & 0xFF) << 16);
        }
        return f;
    }
}
