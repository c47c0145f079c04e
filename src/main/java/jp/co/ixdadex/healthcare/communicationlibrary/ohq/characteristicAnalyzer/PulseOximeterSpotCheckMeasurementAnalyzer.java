/*
 * analyze checks the 5-byte fixed part (flags, SpO2, pulse rate), computes the total length the
 * flag bits require and rejects shorter data before any optional read. Optional fields follow at a
 * running offset in the fixed order time stamp, measurement status, device and sensor status,
 * pulse amplitude index; absent ones stay null or 0. The device-clock-not-set bit is only recorded
 * and does not change how the time stamp is read.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;

/**
 * Decodes the PLX Spot-check Measurement characteristic: flags, SpO2 and pulse rate (SFLOAT), then
 * the optional time stamp, measurement status (uint16), device and sensor status (uint24) and
 * pulse amplitude index (SFLOAT), each present when its flag bit is set.
 */
public class PulseOximeterSpotCheckMeasurementAnalyzer {

    public static class Flags {
        public int mTimeStampBit;
        public int mMeasurementStatusBit;
        public int mDeviceAndSensorStatusBit;
        public int mPulseAmplitudeIndexBit;
        public int mDeviceClockIsNotSetBit;
    }

    public static class MeasurementStatus {
        /** The whole 16-bit field. */
        public int mMeasurementStatusData;
        /** Bit 9: the record comes from the measurement storage. */
        public int mDatafromMeasurementStorageBit;
    }

    public final Flags mFlags = new Flags();
    public DataConvert.SFloat mSpO2;
    public DataConvert.SFloat mPulseRate;
    public DateTimeAnalyzer mTimeStamp;
    public MeasurementStatus mMeasurementStatus;
    /**
     * 0 when absent; mFlags.mDeviceAndSensorStatusBit tells an absent field from a zero value.
     */
    public int mDeviceAndSensorStatus;
    public DataConvert.SFloat mPulseAmplitudeIndex;

    /**
     * @return the decoded measurement, null when the data is missing or shorter than its flags say
     */
    public static PulseOximeterSpotCheckMeasurementAnalyzer analyze(byte[] data) {
        // One flag byte and two 2-byte SFLOATs make the 5-byte minimum.
        if (data == null || data.length < 5) {
            return null;
        }
        PulseOximeterSpotCheckMeasurementAnalyzer m = new PulseOximeterSpotCheckMeasurementAnalyzer();
        int flags = data[0] & 0xFF;
        Flags f = m.mFlags;
        f.mTimeStampBit = DateTimeAnalyzer.bit(flags, 0);
        f.mMeasurementStatusBit = DateTimeAnalyzer.bit(flags, 1);
        f.mDeviceAndSensorStatusBit = DateTimeAnalyzer.bit(flags, 2);
        f.mPulseAmplitudeIndexBit = DateTimeAnalyzer.bit(flags, 3);
        f.mDeviceClockIsNotSetBit = DateTimeAnalyzer.bit(flags, 4);
        // Example: flags 0x0F need 5 + 7 + 2 + 3 + 2 = 19 bytes, while flags 0x00 need only 5.
        int length = 5 + f.mTimeStampBit * DateTimeAnalyzer.LENGTH + f.mMeasurementStatusBit * 2
                + f.mDeviceAndSensorStatusBit * 3 + f.mPulseAmplitudeIndexBit * 2;
        if (data.length < length) {
            return null;
        }
        m.mSpO2 = DateTimeAnalyzer.sfloat(data, 1);
        m.mPulseRate = DateTimeAnalyzer.sfloat(data, 3);
        // Each block below advances pos by its own field size, so the block order must match the
        // field order in the data.
        int pos = 5;
        if (f.mTimeStampBit == 1) {
            m.mTimeStamp = DateTimeAnalyzer.analyze(data, pos);
            pos += DateTimeAnalyzer.LENGTH;
        }
        if (f.mMeasurementStatusBit == 1) {
            MeasurementStatus s = new MeasurementStatus();
            s.mMeasurementStatusData = DateTimeAnalyzer.uint16(data, pos);
            // Example: status 0x0200 gives bit 9 = 1; the whole value is still kept in
            // mMeasurementStatusData.
            s.mDatafromMeasurementStorageBit = DateTimeAnalyzer.bit(s.mMeasurementStatusData, 9);
            m.mMeasurementStatus = s;
            pos += 2;
        }
        if (f.mDeviceAndSensorStatusBit == 1) {
            // Little-endian 24-bit value from 0 to 0xFFFFFF.
            m.mDeviceAndSensorStatus = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
                    | ((data[pos + 2] & 0xFF) << 16);
            pos += 3;
        }
        if (f.mPulseAmplitudeIndexBit == 1) {
            // This is the last field, so pos is not advanced.
            m.mPulseAmplitudeIndex = DateTimeAnalyzer.sfloat(data, pos);
        }
        return m;
    }
}
