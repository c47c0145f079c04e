/*
 * Decodes a 7-byte date-time at a given offset and holds the little-endian helpers the other
 * analyzers share. sfloat and uint16 copy two bytes and pass them to DataConvert, and bit extracts
 * one bit as 0 or 1. None of these methods checks bounds, so callers validate the data length
 * before calling them.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer;

import java.util.Arrays;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;

/**
 * Bluetooth SIG "Date Time" field (7 bytes: year uint16 LE, month, day, hours, minutes, seconds).
 */
public class DateTimeAnalyzer {
    public static final int LENGTH = 7;

    public int mYear;
    public int mMonth;
    public int mDay;
    public int mHours;
    public int mMinutes;
    public int mSeconds;

    static DateTimeAnalyzer analyze(byte[] data, int offset) {
        DateTimeAnalyzer dt = new DateTimeAnalyzer();
        // Example: the bytes 0x01 0x02 at offset give year 0x0201 = 513.
        dt.mYear = DataConvert.byteToUint16(Arrays.copyOfRange(data, offset, offset + 2),
                DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
        dt.mMonth = DataConvert.byteToUint8(data[offset + 2]);
        dt.mDay = DataConvert.byteToUint8(data[offset + 3]);
        dt.mHours = DataConvert.byteToUint8(data[offset + 4]);
        dt.mMinutes = DataConvert.byteToUint8(data[offset + 5]);
        dt.mSeconds = DataConvert.byteToUint8(data[offset + 6]);
        return dt;
    }

    static DataConvert.SFloat sfloat(byte[] data, int offset) {
        return DataConvert.byteToSFloat16(Arrays.copyOfRange(data, offset, offset + 2),
                DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
    }

    static int uint16(byte[] data, int offset) {
        return DataConvert.byteToUint16(Arrays.copyOfRange(data, offset, offset + 2),
                DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
    }

    static int bit(int value, int bit) {
        // Example: bit(0x06, 1) is 1 and bit(0x06, 0) is 0.
        return (value >> bit) & 1;
    }
}
