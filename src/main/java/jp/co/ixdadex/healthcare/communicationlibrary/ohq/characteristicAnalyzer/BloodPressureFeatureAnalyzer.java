/*
 * The static analyze reads the first two bytes little-endian through DateTimeAnalyzer.uint16 and
 * copies bits 0 to 5 into the int fields of a BloodPressureFeature, each 0 or 1. Bits above 5 and
 * any bytes after the second are ignored. Each call returns a new analyzer whose result is reached
 * through mBloodPressureFeature, and callers must handle null for short input.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer;

/**
 * Decodes the Blood Pressure Feature characteristic (uint16, little-endian).
 */
public class BloodPressureFeatureAnalyzer {

    public static class BloodPressureFeature {
        public int mBodyMovementDetectionSupportBit;
        public int mCuffFitDetectionSupportBit;
        public int mIrregularPulseDetectionSupportBit;
        public int mPulseRateRangeDetectionSupportBit;
        public int mMeasurementPositionDetectionSupportBit;
        public int mMultipleBondSupportBit;
    }

    public final BloodPressureFeature mBloodPressureFeature = new BloodPressureFeature();

    /**
     * @return the decoded feature, null when the data is missing or shorter than 2 bytes
     */
    public static BloodPressureFeatureAnalyzer analyze(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        // Example: bytes 0x21 0x00 give 0x0021, so body movement (bit 0) and multiple bond (bit 5)
        // are 1 and the rest are 0.
        int value = DateTimeAnalyzer.uint16(data, 0);
        BloodPressureFeatureAnalyzer result = new BloodPressureFeatureAnalyzer();
        BloodPressureFeature f = result.mBloodPressureFeature;
        f.mBodyMovementDetectionSupportBit = DateTimeAnalyzer.bit(value, 0);
        f.mCuffFitDetectionSupportBit = DateTimeAnalyzer.bit(value, 1);
        f.mIrregularPulseDetectionSupportBit = DateTimeAnalyzer.bit(value, 2);
        f.mPulseRateRangeDetectionSupportBit = DateTimeAnalyzer.bit(value, 3);
        f.mMeasurementPositionDetectionSupportBit = DateTimeAnalyzer.bit(value, 4);
        f.mMultipleBondSupportBit = DateTimeAnalyzer.bit(value, 5);
        return result;
    }
}
