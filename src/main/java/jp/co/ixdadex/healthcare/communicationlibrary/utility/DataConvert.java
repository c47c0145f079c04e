/*
 * Stateless helpers that turn raw byte fields into numbers and back in either byte order, decode
 * and build SFLOAT mantissa/exponent pairs, convert hex strings, round to a resolution, and
 * flatten a Bundle into BQRecord rows. They share no state, so any thread can call them.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.utility;

import android.nfc.FormatException;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import jp.co.ixdadex.healthcare.matSystem.BQRecord;

/**
 * Conversions between bytes, numbers and strings.
 */
public final class DataConvert {

    /** Byte order of a multi-byte value. */
    public enum DataConvertByteOrder {
        LITTLE_ENDIAN,
        BIG_ENDIAN
    }

    /**
     * IEEE-11073 16-bit SFLOAT: value = mantissa * 10^exponent.
     */
    public static final class SFloat {
        /**
         * A long rather than the 12 bits of the wire form, so stringToSFloat16 can hold long
         * decimal strings.
         */
        public long mantissa;
        public int exponent;

        public SFloat(long mantissa, int exponent) {
            this.mantissa = mantissa;
            this.exponent = exponent;
        }

        @Override
        public String toString() {
            return mantissa + "e" + exponent;
        }
    }

    private DataConvert() {
    }

    public static int byteToUint8(byte b) {
        return b & 0xFF;
    }

    public static int byteToInt8(byte b) {
        return b;
    }

    public static int byteToUint16(byte[] data, DataConvertByteOrder order) {
        if (order == DataConvertByteOrder.LITTLE_ENDIAN) {
            // Only data[0] and data[1] are read. Example: {0x34, 0x12} gives 0x1234 little-endian
            // and 0x3412 big-endian.
            return (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
        }
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    public static int byteToInt16(byte[] data, DataConvertByteOrder order) {
        // The cast to short turns bit 15 into the sign: 0xFFFE becomes -2.
        return (short) byteToUint16(data, order);
    }

    public static byte[] uint16ToByte(int value, DataConvertByteOrder order) {
        // Only the low 16 bits of value are kept: 0x12345 writes the bytes of 0x2345.
        byte lo = (byte) (value & 0xFF);
        byte hi = (byte) ((value >> 8) & 0xFF);
        if (order == DataConvertByteOrder.LITTLE_ENDIAN) {
            return new byte[]{lo, hi};
        }
        return new byte[]{hi, lo};
    }

    /**
     * Decodes an SFLOAT: 12-bit signed mantissa, 4-bit signed exponent.
     */
    public static SFloat byteToSFloat16(byte[] data, DataConvertByteOrder order) {
        int raw = byteToUint16(data, order);
        int mantissa = raw & 0x0FFF;
        // Example: raw 0xF072 has mantissa 0x072 = 114 and exponent nibble 0xF, which becomes -1
        // after the sign fix, so the result is 114e-1, that is 11.4.
        if ((mantissa & 0x0800) != 0) {
            mantissa -= 0x1000;
        }
        int exponent = (raw >> 12) & 0x0F;
        if ((exponent & 0x08) != 0) {
            exponent -= 0x10;
        }
        return new SFloat(mantissa, exponent);
    }

    /**
     * Splits a decimal string into mantissa and exponent as written: "170.5" gives 1705e-1,
     * "19850412000000" gives 19850412000000e0 (the mantissa is a long, so date digits fit).
     *
     * @throws FormatException when the string is not a decimal number
     */
    public static SFloat stringToSFloat16(String value) throws FormatException {
        BigDecimal decimal;
        try {
            // Blanks around the number are allowed; a null value throws NullPointerException, not
            // FormatException.
            decimal = new BigDecimal(value.trim());
        } catch (NumberFormatException ex) {
            throw new FormatException("not a number: " + value);
        }
        try {
            // The exponent is the negated scale, and trailing zeros are kept as written: "1.50"
            // gives 150e-2.
            return new SFloat(decimal.unscaledValue().longValueExact(), -decimal.scale());
        } catch (ArithmeticException ex) {
            throw new FormatException("too many digits: " + value);
        }
    }

    public static byte[] reverseByteArray(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[data.length - 1 - i];
        }
        return result;
    }

    /** Lower-case hex digits, two per byte. */
    public static String byteToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xFF keeps a negative byte to two digits: (byte) -1 prints as ff.
            sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** Two hex digits per byte; an odd length is read with a leading zero. */
    public static byte[] hexStringToByte(String hex) {
        // Example: "abc" is read as "0abc" and gives {0x0a, 0xbc}. A non-hex character makes
        // parseInt throw NumberFormatException.
        String s = (hex.length() % 2 == 0) ? hex : "0" + hex;
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Rounds a value to the nearest multiple of resolution (halves away from zero).
     */
    public static long round(long value, int resolution) {
        // A zero or negative resolution returns value unchanged and never reaches the division.
        if (resolution <= 0) {
            return value;
        }
        long half = resolution / 2;
        long abs = Math.abs(value);
        // Rounding the absolute value sends halves away from zero: value 15 with resolution 10
        // gives (15 + 5) / 10 * 10 = 20, -15 gives -20, and 14 gives 10.
        long rounded = ((abs + half) / resolution) * resolution;
        return value < 0 ? -rounded : rounded;
    }

    /**
     * Turns each entry of a Bundle into a record {keyName: key, valueName: value}, in key order.
     */
    public static ArrayList<BQRecord> convertBundleToBQRecordList(Bundle bundle, String keyName, String valueName) {
        ArrayList<BQRecord> list = new ArrayList<>();
        if (bundle == null) {
            return list;
        }
        // The TreeSet sorts the keys, so record order does not depend on the Bundle's internal
        // order.
        Set<String> keys = new TreeSet<>(bundle.keySet());
        for (String key : keys) {
            Object value = bundle.get(key);
            BQRecord record = new BQRecord();
            record.putField(key, keyName);
            // A nested Bundle becomes an array of records built the same way, so the nesting depth
            // is kept.
            if (value instanceof Bundle) {
                record.putField(convertBundleToBQRecordList((Bundle) value, keyName, valueName)
                        .toArray(new BQRecord[0]), valueName);
            } else {
                record.putField(value, valueName);
            }
            list.add(record);
        }
        return list;
    }
}
