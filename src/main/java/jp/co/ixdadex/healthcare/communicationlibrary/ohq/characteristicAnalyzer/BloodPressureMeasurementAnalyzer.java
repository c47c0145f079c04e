/*
 * analyze checks the length in two steps, first the 7-byte fixed part and then the total the flag
 * bits demand, and only then decodes, so every later read stays in bounds. Optional fields are
 * read at a running offset in the order time stamp, pulse rate, user ID, measurement status;
 * fields whose flag is 0 stay null or 0. DateTimeAnalyzer supplies the little-endian, SFLOAT and
 * bit helpers.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;

/**
 * Decodes the Blood Pressure Measurement characteristic: flags, systolic, diastolic and mean
 * arterial pressure (SFLOAT), then the optional time stamp, pulse rate, user ID and measurement
 * status, each present when its flag bit is set.
 */
public class BloodPressureMeasurementAnalyzer {

    public static class Flags {
        public int mBloodPressureUnitsFlag;
        public int mTimeStampFlag;
        public int mPulseRateFlag;
        public int mUserIDFlag;
        public int mMeasurementStatusFlag;
    }

    public static class MeasurementStatus {
        public int mBodyMovementDetectionFlag;
        public int mCuffFitDetectionFlag;
        public int mIrregularPulseDetectionFlag;
        public int mPulseRangeDetectionFlags;
        public int mMeasurementPositionDetectionFlag;
    }

    public final Flags mFlags = new Flags();
    public DataConvert.SFloat mSystolic;
    public DataConvert.SFloat mDiastolic;
    public DataConvert.SFloat mMeanArterialPressure;
    /**
     * mTimeStamp, mPulseRate and mMeasurementStatus stay null when their flag bit is 0.
     */
    public DateTimeAnalyzer mTimeStamp;
    public DataConvert.SFloat mPulseRate;
    /**
     * 0 both when absent and when the device sends ID 0; mFlags.mUserIDFlag tells the two apart.
     */
    public int mUserID;
    public MeasurementStatus mMeasurementStatus;

    /**
     * @return the decoded measurement, null when the data is missing or shorter than its flags say
     */
    public static BloodPressureMeasurementAnalyzer analyze(byte[] data) {
        // Seven bytes are the flag byte plus three 2-byte SFLOATs; anything shorter cannot hold
        // the mandatory pressures.
        if (data == null || data.length < 7) {
            return null;
        }
        BloodPressureMeasurementAnalyzer m = new BloodPressureMeasurementAnalyzer();
        // Masked so the flag byte reads 0 to 255; bits 5 to 7 are not decoded.
        int flags = data[0] & 0xFF;
        // The units flag is only recorded; the pressure values are returned as sent, without
        // conversion.
        m.mFlags.mBloodPressureUnitsFlag = DateTimeAnalyzer.bit(flags, 0);
        m.mFlags.mTimeStampFlag = DateTimeAnalyzer.bit(flags, 1);
        m.mFlags.mPulseRateFlag = DateTimeAnalyzer.bit(flags, 2);
        m.mFlags.mUserIDFlag = DateTimeAnalyzer.bit(flags, 3);
        m.mFlags.mMeasurementStatusFlag = DateTimeAnalyzer.bit(flags, 4);
        // Each flag is 0 or 1, so multiplying by the field size adds a field only when it is
        // present. Example: flags 0x06 (time stamp and pulse rate) need 7 + 7 + 2 = 16 bytes.
        int length = 7 + m.mFlags.mTimeStampFlag * DateTimeAnalyzer.LENGTH + m.mFlags.mPulseRateFlag * 2
                + m.mFlags.mUserIDFlag + m.mFlags.mMeasurementStatusFlag * 2;
        if (data.length < length) {
            return null;
        }
        m.mSystolic = DateTimeAnalyzer.sfloat(data, 1);
        m.mDiastolic = DateTimeAnalyzer.sfloat(data, 3);
        m.mMeanArterialPressure = DateTimeAnalyzer.sfloat(data, 5);
        // pos must advance in exactly the order of the flag checks below; reordering the blocks
        // would read fields from the wrong offsets.
        int pos = 7;
        if (m.mFlags.mTimeStampFlag == 1) {
            m.mTimeStamp = DateTimeAnalyzer.analyze(data, pos);
            pos += DateTimeAnalyzer.LENGTH;
        }
        if (m.mFlags.mPulseRateFlag == 1) {
            m.mPulseRate = DateTimeAnalyzer.sfloat(data, pos);
            pos += 2;
        }
        if (m.mFlags.mUserIDFlag == 1) {
            m.mUserID = data[pos] & 0xFF;
            pos += 1;
        }
        if (m.mFlags.mMeasurementStatusFlag == 1) {
            int status = DateTimeAnalyzer.uint16(data, pos);
            MeasurementStatus s = new MeasurementStatus();
            s.mBodyMovementDetectionFlag = DateTimeAnalyzer.bit(status, 0);
            s.mCuffFitDetectionFlag = DateTimeAnalyzer.bit(status, 1);
            s.mIrregularPulseDetectionFlag = DateTimeAnalyzer.bit(status, 2);
            // Bits 3 and 4 form a two-bit value from 0 to 3; for example, status 0x0018 gives 3.
            s.mPulseRangeDetectionFlags = (status >> 3) & 0x03;
            s.mMeasurementPositionDetectionFlag = DateTimeAnalyzer.bit(status, 5);
            m.mMeasurementStatus = s;
        }
        return m;
    }
}
