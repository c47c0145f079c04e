package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.nfc.FormatException;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.unit.UnitConverter;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * This class analyzes Memory Map data.
 */
public final class OGSCMemoryMapAnalyzer {

    private static final String TAG = "OGSCMemoryMapAnalyzer";

    /**
     * Key bytes for verifySubBlocks, which reads only entries 7 to 10 and XORs them into the
     * expected last byte of every sub-block. The field is package-visible and not final, so its
     * contents can be set before that check runs.
     */
    byte[] seedBytes = new byte[14];
    /**
     * Outer Bundle stored by setMemoryMap. Every layout lookup goes through getMemoryMap, which
     * returns this Bundle's "memory_map" child. Until a Bundle with that child is stored, every
     * memory-map user logs an error and returns its failure or zero value.
     */
    private Bundle memoryMap = new Bundle();

    /* userIndexNumber, userMap */
    Bundle userDataBundle = new Bundle();

    /* userIndexNumber, userMap */
    Bundle userSettingBundle = new Bundle();

    /* vitalIndexNumber, vitalDataIndex */
    Bundle vitalDataIndexBundle = new Bundle();
    /**
     * Analyzer options, read under two keys. "byteOrder" defaults to 0; 1 makes multi-byte fields
     * pass through DataConvert.reverseByteArray unless a map entry gives its own byteOrder.
     * "ignoreCheckSumBlocks" is an integer list of setting-block numbers that applyIndexSettings
     * may skip.
     */
    Bundle settings = new Bundle();
    /**
     * Selects the map dialect. 1 reads "function", "dataType", "index" and result-level "convert"
     * keys. Any other value reads "calculate", "signed", "valueType", "exponent", "literal",
     * "variable" and value-level "convert" keys. It is tested at many separate points, so changing
     * it in the middle of a conversion would mix the two dialects.
     */
    int formatVersion = 1;

    /**
     * Counts parity mismatches found by checkParity. Only the constructor resets it, so counts
     * from successive applyIndexSettings calls add up, and one earlier mismatch makes every later
     * call dump the unsend area again.
     */
    int parityErrorCount = 0;
    /**
     * Hex text of the unsend area, set by applyIndexSettings while parityErrorCount is above zero.
     * It keeps the last dump until the next dump overwrites it.
     */
    String unsendHexStr = "";

    /* loop counters referenced by "variable" entries */
    private Bundle variableBundle = new Bundle();

    /**
     * Constructor for the memory map analyzer.
     */
    protected OGSCMemoryMapAnalyzer() {
        parityErrorCount = 0;
        unsendHexStr = "";
    }

    /**
     * Reads a numeric string value from the map as int.
     * @param map the map
     * @param key the key
     * @param defaultInt value returned when the key does not exist
     * @return the value, -1 when the value is not numeric
     */
    static int getStringAsInt(final Bundle map, final String key, final int defaultInt) {
        // Returns defaultInt only when the map is null or lacks the key. A present key yields its
        // number or -1, so a caller passing -1 as the default cannot tell a missing key from an
        // invalid one. Examples: "12" gives 12, "" gives -1, and an Integer object stored under
        // the key also gives -1, because only String values are parsed.
        int result = defaultInt;
        if (map != null && map.containsKey(key)) {
            Object tempObject = map.get(key);
            if (tempObject instanceof String) {
                String str = (String) tempObject;
                if (str.length() == 0) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "str is error.");
                    result = -1;
                } else if (Pattern.compile("^\\-?[0-9]*\\.?[0-9]+$").matcher(str).find()) {
                    // The pattern also accepts decimal text such as "1.5" or "-.5", and digit
                    // strings beyond the int range. For those, Integer.parseInt throws
                    // NumberFormatException, which is not caught here and reaches the caller.
                    result = Integer.parseInt(map.getString(key));
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
        }

        return result;
    }

    /**
     * Creates a bit mask from a bit layout string.
     * @param mask the bit layout (at most 32 characters)
     * @param bitweight the character which marks a set bit
     * @return the mask, 0 for an illegal parameter
     */
    private static int createBitMask(final String mask, final byte bitweight) {
        // A mask of 1 to 32 characters fits in an int. Out-of-range or null input returns 0, which
        // every caller then treats as an empty mask.
        if (mask == null || mask.length() <= 0 || 32 < mask.length()) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "illegal parameter");
            return 0;
        }

        byte[] maskByte;
        int bitMask;

        try {
            // The UTF-8 bytes of ASCII layout characters line up one-to-one with the characters,
            // so maskByte[i] is character i.
            maskByte = mask.getBytes("UTF-8");
            bitMask = 0;
        } catch (UnsupportedEncodingException ex) {
            OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
            maskByte = null;
            bitMask = -1;
        }

        // Each character shifts the mask left by one and adds 1 when it equals bitweight, so the
        // first character becomes the most significant bit. Example: "00111100" with '1' gives
        // 0x3C (60), and "F0000000" with 'F' gives 0x80. A 32-character layout whose first
        // character matches gives a negative int.
        for (int i = 0; i < mask.length(); i++) {
            if (0 < i) {
                bitMask = bitMask << 1;
            }
            if (maskByte[i] == bitweight) {
                bitMask += 1;
            }
        }
        return bitMask;
    }

    /**
     * byte[] to int. int value = sum (byte[size] << size*8), and unsigned.
     *
     * @param byteData the byte data
     * @param size the size
     * @param address the address
     * @return unsignedValue, -1 on error
     */
    private int readUnsignedValue(final byte[] byteData,
            final int size,
            final int address
    ) {
        // Reads size bytes at address as one unsigned big-endian number, with -1 meaning failure.
        // A null array, a range past the end, or a size of zero or less each give -1. Callers
        // compare the result with 0, so four-byte values with the top bit set, which come out
        // negative, are also handled as failures there.
        int unsignedValue = -1;
        if (byteData == null) {

            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "byteData is null.");

        } else if (address + size > byteData.length) {

            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data size and address error.");

        } else if (0 >= size) {

            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data size error.");

        } else {

            byte[] tmp = new byte[size];
            System.arraycopy(byteData, address, tmp, 0, size);

            // With the global byteOrder 1, the copied bytes go through
            // DataConvert.reverseByteArray before the loop below, which always treats the first
            // byte as most significant. Single bytes are left alone.
            if (getByteOrder() == 1 && size > 1) {
                tmp = DataConvert.reverseByteArray(tmp);
            }

            unsignedValue = 0;
            // Example with byte order 0: bytes 0x01 0x02 give (0x01 << 8) + 0x02 = 258. Masking
            // with 0xFF stops a negative byte from setting the upper bits.
            for (byte unit : tmp) {
                unsignedValue = unsignedValue << 8;
                unsignedValue += unit & 0xFF;
            }
        }
        return unsignedValue;
    }

    /**
     * get a required value from the map.
     * @param map the map
     * @param key the key
     * @return long
     */
    private static long getRequiredLong(final Bundle map, final String key)
            throws NumberFormatException {
        // Throws NumberFormatException for a null map, a null key or a missing key, so
        // decomposeValue can turn a missing literal or loop variable into its own named exception.
        long result = 0;
        if (null == map || null == key || !map.containsKey(key)) {
            throw new NumberFormatException("IllegalArgumentException");
        } else {
            // Bundle.getInt returns 0 when the key holds a value of another type, so a literal
            // stored as a String reads as 0 rather than failing.
            result = map.getInt(key);
        }
        return result;
    }

    /**
     * calc target value according dataType.
     * @param mh the measurement value map information
     * @param data the target data
     * @param dataType the target data type (0, 2, 4 and 6 are signed)
     * @return the value
     * @throws Exception Exception
     */
    private long readTypedValue(final Bundle mh,
            final byte[] data,
            final int dataType
    ) throws Exception {
        // Chooses signed or unsigned extraction from a dataType code and delegates to
        // decomposeValue at offset 0. The valueType argument only matters in format version 1;
        // version 2 reads "signed" from the map itself. parseDate and the sequence number pass 3
        // to force an unsigned read.
        long ret = 0;

        // Codes 0, 2, 4 and 6 are read as signed and every other code as unsigned. The default
        // dataType 4 used by callers is therefore signed.
        if (0 == dataType || 2 == dataType || 4 == dataType || 6 == dataType) {
            ret = decomposeValue(mh, data, 0, 1);
        } else {
            ret = decomposeValue(mh, data, 0, 0);
        }
        return ret;
    }

    /**
     * Applies the calculations "calculate0", "calculate1", ... to the target value in order.
     * @param mh the function map
     * @param byteData the target data
     * @param innerValue target value
     * @return long.
     * @throws Exception Exception
     */
    private long applyCalculations(final Bundle mh,
            final byte[] byteData,
            final long innerValue
    ) throws Exception {
        // Applies the version 1 "function" chain. Stages "calculate0", "calculate1" and so on are
        // applied in order until the first missing one, so a gap in the numbering ends the chain.
        // Example: value 250 with calculate0 {operation 2, value 10} and calculate1 {operation 3,
        // value 4} gives 250*10 = 2500, then 2500/4 = 625.
        long value = innerValue;

        //Loop until corresponding calculate is no longer available.
        for (int stage = 0;; stage++) {
            Bundle calculation = mh.getBundle("calculate" + String.valueOf(stage));
            if (null == calculation) {
                break;
            }
            // Operation codes are 0 add, 1 subtract, 2 multiply, 3 divide and 4 remainder. A
            // missing code reads as -1 and is rejected here; codes above 4 are rejected by the
            // switch default.
            int operation = calculation.getInt("operation", -1);
            if (0 > operation) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get operation error.");
                throw new Exception("getOperationException");
            }
            long inner = 0;
            //fetches an argument.
            Bundle rightValueMap = calculation.getBundle("rightValue");
            if (null != rightValueMap) {
                // A "rightValue" map reads the operand from the data, with its own dataType
                // defaulting to 4 (signed) and always at offset 0. Otherwise the integer literal
                // "value" is used.
                int dataType = rightValueMap.getInt("dataType", 4);
                Bundle operandValueMap = rightValueMap.getBundle("value");
                inner = readTypedValue(operandValueMap, byteData, dataType);
            } else {
                // Integer.MIN_VALUE is the missing-value sentinel, so a literal equal to it is
                // rejected as missing too.
                inner = calculation.getInt("value", Integer.MIN_VALUE);
                if (Integer.MIN_VALUE == inner) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get rightValue error.");
                    throw new Exception("getRightValueException");
                }
            }
            switch (operation) {
            case 0:
                value += inner;
                break;
            case 1:
                value -= inner;
                break;
            case 2:
                value *= inner;
                break;
            case 3:
                // division by zero leaves the value unchanged
                if (0 != inner) {
                    // Long division truncates toward zero: 7/2 gives 3 and -7/2 gives -3.
                    value /= inner;
                }
                break;
            case 4:
                // A zero operand here throws ArithmeticException. It passes out as an Exception,
                // which the callers catch and turn into a failure.
                value = value % inner;
                break;
            default:
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get rightValue error.");
                throw new Exception("getRightValueException");
            }
        }
        return value;
    }

    /**
     * Executes the arithmetic calculations of the calculate maps.
     * @param calculateMaps calculation information
     * @param data data for the calculation
     * @param input initial value
     * @return calculation result
     * @throws Exception Exception
     */
    private long applyCalculateMaps(final ArrayList<Bundle> calculateMaps,
            final byte[] data,
            final long input) throws Exception {

        // Applies the version 2 "calculate" list in list order. Each operand must come from a
        // "rightValue" decomposition map, since there is no literal-integer form here; literals
        // are written inside that map with the "literal" key. A divisor of zero is an error here,
        // while applyCalculations skips the division.
        if (null == calculateMaps) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "calculateMaps is null.");
            throw new Exception("illegalArgumentException");
        }

        long value = input;
        for (Bundle calculateMap : calculateMaps) {
            if (null == calculateMap) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "calculateMap is null.");
                throw new Exception("illegalArgumentException");
            }

            int operation = calculateMap.getInt("operation", -1);
            if (0 > operation) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "operation is null.");
                throw new Exception("getOperationException");
            }
            //Retrieves operand.
            Bundle rightValueMap = calculateMap.getBundle("rightValue");
            if (null == rightValueMap) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "rightValueMap is null.");
                throw new Exception("getRightValueException");
            }
            // The operand is decoded at offset 0 with valueType -1, which version 2 ignores in
            // favour of "signed". Operands therefore do not follow the repeat offset applied to
            // the value being calculated.
            long innerValue = decomposeValue(rightValueMap, data, 0, -1);
            //Calculates.
            switch (operation) {
            case 0:
                value += innerValue;
                break;
            case 1:
                value -= innerValue;
                break;
            case 2:
                value *= innerValue;
                break;
            case 3:
                // Throws before dividing, so a zero divisor fails the whole decode instead of
                // leaving the value unchanged.
                if (0 == innerValue) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get rightValue is illegal");
                    throw new Exception("getRightValueException");
                }
                value /= innerValue;
                break;
            case 4:
                value = value % innerValue;
                break;
            default:
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get rightValue error.");
                throw new Exception("getRightValueException");
            }
        }
        return value;
    }

    /**
     * Cuts out the bit string. Can cut out maximum 64bit.
     *
     * @param data the data
     * @param start the start
     * @param bitSize the bit size
     * @param valueType the value type (1 is signed)
     * @param byteOrder the byte order
     * @return result
     * @throws Exception the exception
     */
    private static long extractBits(
            final byte[] data,
            final int start,
            final int bitSize,
            final int valueType,
            final int byteOrder
    ) throws Exception {

        // Returns bitSize bits that start start bits above the least significant end of data. Bit
        // 0 is the lowest bit of the last byte once the bytes are in big-endian order. Example:
        // data 0xAB 0xCD, start 4, bitSize 8 gives (0xABCD >> 4) & 0xFF = 0xBC.
        byte[] byteData = data;

        // With byteOrder 1, the bytes go through DataConvert.reverseByteArray before any bit
        // numbering, so start counts from the low end of the value rather than from the stored
        // layout.
        if (byteOrder == 1 && byteData.length > 1) {
            byteData = DataConvert.reverseByteArray(byteData);
        }

        // Invalid sizes return 0 rather than throwing, so callers cannot tell them apart from a
        // real zero field.
        if (0 >= bitSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "illegal argument");
            return 0;
        }

        if (64 < bitSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "bit size error.");
            return 0;
        }

        // Bit positions are counted from the front of the big-endian byte string. For 2 bytes,
        // start 4 and bitSize 8, the loop covers positions 4 through 11.
        final int startPosition = byteData.length * 8 - start - bitSize;
        final int endPosition = byteData.length * 8 - start;

        long result = 0;

        for (int index = startPosition; index < endPosition; index++) {
            int bytePos = index / 8;
            int bitPos = 7 - index % 8;
            // Each step shifts the result left and appends the bit at index, taken from the byte
            // at index/8, with position 0 as the byte's top bit.
            result = result << 1 | ((byteData[bytePos] & 1 << bitPos) >> bitPos);
        }

        long mask = 0;
        // Builds bitSize low one-bits. For 64 the loop sets every bit, so mask becomes -1 and
        // nothing is cut off below.
        for (int index = 0; index < bitSize; index++) {
            mask |= 1L << index;
        }

        result = result & mask;

        //sign extension when signed and the top bit is set
        if (1 == valueType && (result >> (bitSize - 1) & 1L) != 0L) {
            // Example: bitSize 4 with raw bits 1100 (12) and valueType 1 gives 12 | ~0xF = -4.
            // Unsigned reads keep 12.
            result = result | ~mask;
        }

        return result;
    }

    /**
     * Converts one divided data entry.
     *
     * @param dividedDataMap the divided data map
     * @param byteData the byte data
     * @param address the address
     * @param minutesOfDay the minutes of day
     * @return the divided data, null on error
     */
    private Bundle convertDividedData(final Bundle dividedDataMap,
            final byte[] byteData,
            int address,
            int minutesOfDay
    ) {
        // Builds one divided-data record: a "dividedDetails" list decoded by
        // convertDividedDetails, plus an optional "representMeasurement". The record fails with
        // null if the details list or the representative value cannot be produced.
        if (null == dividedDataMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedDataMap is null.");
            return null;
        }
        Bundle outDividedMap = new Bundle();
        //fetches information related to dividedDataMap.
        ArrayList<Bundle> dividedDetailsMaps = dividedDataMap.getParcelableArrayList("dividedDetails");
        if (null == dividedDetailsMaps) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedDetailsMaps is null.");
            return null;
        }
        // The optional repeat map is passed on, so the detail list can hold several passes over
        // the same detail maps.
        Bundle dividedDetailsRepeatMap = dividedDataMap.getBundle("dividedDetailsRepeat");

        //start the process to dividedDetails.
        ArrayList<Bundle> dividedDetailsArray = convertDividedDetails(
                dividedDetailsMaps,
                byteData,
                dividedDetailsRepeatMap,
                address, minutesOfDay);
        if (null == dividedDetailsArray) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedDetailsArray is null.");
            return null;
        }
        outDividedMap.putParcelableArrayList("dividedDetails", dividedDetailsArray);

        Bundle representMeasurementMap = dividedDataMap.getBundle("representMeasurement");

        // calculate represent measurement
        if (null != representMeasurementMap) {
            long representMeasurement = 0;
            // With sumFlag 1 the representative value is the sum of the decoded detail values; for
            // example, details 3, 5 and 7 give 15. The sum uses the converted details, not the raw
            // bytes.
            if (1 == representMeasurementMap.getInt("sumFlag", 0)) {
                //sumFlag means all-data sum
                for (Bundle dividedDetail : dividedDetailsArray) {
                    representMeasurement += dividedDetail.getLong("detailMeasurement");
                }
            } else {
                try {
                    // Otherwise the representative value is decoded at this record's address
                    // offset, so repeated records read their own copy of the field.
                    representMeasurement = decomposeValue(
                            representMeasurementMap, byteData, address, -1);
                } catch (Exception ex) {
                    OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                    return null;
                }
            }
            outDividedMap.putLong("representMeasurement", representMeasurement);
        }

        return outDividedMap;
    }

    /**
     * It converts a metaData map to the metaData structure.
     * @param metaDataMap Metadata information.
     * @param byteData The data to analyze.
     * @param baseStartDateString Date and time to start, used when the map has no offsetStartDate.
     * @return Bundle The data has a structure of the metaData.
     */
    private Bundle convertMetaData(final Bundle metaDataMap,
            final byte[] byteData,
            final String baseStartDateString
    ) {
        // Resolves the start time of a metadata block, decodes the interval between slots, and
        // builds one divided-data record per repeat pass and divided-data map. The result holds
        // the start string, the interval and the records, or null on the first failure.
        if (null == metaDataMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "metaDataMap is null.");
            return null;
        }

        String strOffsetStartDate;
        Bundle offsetStartDateMap = metaDataMap.getBundle("offsetStartDate");
        // A block-level "offsetStartDate" read from the data takes priority over the vital data's
        // start string.
        if (null != offsetStartDateMap) {
            // use inside offsetStartDate
            Date offsetStartDate = parseDate(offsetStartDateMap, byteData);
            if (null == offsetStartDate) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "offsetStartDate is null.");
                return null;
            }
            strOffsetStartDate = formatDate(offsetStartDate);
        } else {
            // use outside vitalData's start date
            if (null == baseStartDateString) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "startDate is null.");
                return null;
            }
            strOffsetStartDate = baseStartDateString;
        }

        if (null == strOffsetStartDate) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "offsetStartDateString is null.");
            return null;
        }
        // The string is parsed back into a Date only to find its time of day. That time becomes
        // the reference minute used to turn time slots into offsets.
        Date startTimeSlotDate = parseDateString(strOffsetStartDate);
        if (null == startTimeSlotDate) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "startTimeSlotDate is null.");
            return null;
        }
        //minutes since the start of the day
        int startTimeSlotMinutes = 60 * startTimeSlotDate.getHours() + startTimeSlotDate.getMinutes();

        Bundle dividedIntervalMap = metaDataMap.getBundle("dividedInterval");
        if (null == dividedIntervalMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedIntervalMap is null.");
            return null;
        }
        long lDividedInterval;
        try {
            // The interval is decoded at offset 0, so it is one value for the whole block, not per
            // repeat pass.
            lDividedInterval = decomposeValue(dividedIntervalMap, byteData, 0, -1);
        } catch (Exception e) {
            OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, e, new Object[]{e.getMessage()});
            return null;
        }
        // The long result is cast to int, which drops any bits above the int range.
        final int dividedInterval = (int) lDividedInterval;
        //fetches the history information.
        ArrayList<Bundle> dividedDataMaps = metaDataMap.getParcelableArrayList("dividedData");
        if (null == dividedDataMaps) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedDataMaps is null.");
            return null;
        }
        Bundle dividedDataRepeatMap = metaDataMap.getBundle("dividedDataRepeat");

        // Without a repeat map there is one pass at address 0. With step 6 and count 3, the passes
        // start at 0, 6 and 12. These addresses are not added to any outer offset.
        int count = 1;
        int addressStep = 0;
        String countKey = null;
        if (null != dividedDataRepeatMap) {
            count = dividedDataRepeatMap.getInt("count", 1);
            addressStep = dividedDataRepeatMap.getInt("addressStep", 0);
            countKey = dividedDataRepeatMap.getString("countKey");
        }

        ArrayList<Bundle> dividedDataArray = new ArrayList<Bundle>();
        convertLoop:
        for (int index = 0; index < count; index++) {
            if (null != countKey) {
                // Publishes the current pass number under countKey, so "variable" entries in
                // nested maps can read it through decomposeValue while the pass runs.
                variableBundle.putInt(countKey, index);
            }
            int address = addressStep * index;
            for (Bundle dividedDataMap : dividedDataMaps) {
                Bundle dividedData = convertDividedData(dividedDataMap, byteData, address, startTimeSlotMinutes);
                if (null == dividedData) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedData is null.");
                    dividedDataArray = null;
                    // The labelled break leaves both loops at once. The countKey entry then stays
                    // in variableBundle, because the removal below only runs when the array is not
                    // null.
                    break convertLoop;
                }
                dividedDataArray.add(dividedData);
            }
        }
        // The counter is removed after a successful loop, so a later "variable" lookup with the
        // same key fails instead of seeing a stale pass number.
        if (null != dividedDataArray && null != countKey) {
            variableBundle.remove(countKey);
        }

        if (null == dividedDataArray) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedData is null.");
            return null;
        }
        //set the result.
        Bundle outMetaData = new Bundle();
        // The start string is stored as it was resolved, so records can be placed on a timeline
        // from it plus each detail's timeOffset.
        outMetaData.putString("offsetStartDate", strOffsetStartDate);
        outMetaData.putInt("dividedInterval", dividedInterval);
        outMetaData.putParcelableArrayList("dividedData", dividedDataArray);
        return outMetaData;
    }

    /**
     * Converts all indexes of the measurement data.
     * @param indexesMap Information due to the relevant data.
     * @param byteData The data to analyze.
     * @param baseOffsetStartDateString Date yyyyMMddHHmmss to apply to the metaData.
     * @param baseIndexMap base data to merge into
     * @return Bundle The structure of the relevant data value.
     */
    private Bundle convertIndexes(final Bundle indexesMap,
            final byte[] byteData,
            final String baseOffsetStartDateString,
            final Bundle baseIndexMap
    ) {
        // Converts every index map and stores each result under its lower-cased key. It starts
        // from a clone of baseIndexMap, so base entries that are not rebuilt are kept. Any single
        // failure makes the whole result null.
        Bundle indexesArray = null;
        //if the analysis of any of the data fails the result becomes null.
        if (null == indexesMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "indexesMap is null.");
        } else {
            // Bundle keys come in no promised order, so indexes must not depend on one another's
            // results.
            Set<String> availableKeys = indexesMap.keySet();
            if (null != baseIndexMap) {
                // Bundle.clone is shallow; the nested index Bundles are shared with the base until
                // convertIndex replaces each one.
                indexesArray = (Bundle) baseIndexMap.clone();
            } else {
                indexesArray = new Bundle();
            }
            //conversion processing is done by using the relevant data as unit.
            for (String indexString : availableKeys) {
                Bundle indexMap = indexesMap.getBundle(indexString);
                if (null == indexMap) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "indexesMap(", indexString + ") is null.");
                    indexesArray = null;
                    break;
                } else {
                    Bundle tempIndexMap = null;
                    if (null != baseIndexMap) {
                        // The base entry is fetched by lower-cased key, matching how results are
                        // stored below, so a second pass finds the entry written by the first.
                        tempIndexMap = baseIndexMap.getBundle(indexString.toLowerCase());
                    }
                    Bundle indexData = convertIndex(indexMap, byteData,
                            baseOffsetStartDateString, tempIndexMap);
                    if (null == indexData) {
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "indexData is null.");
                        indexesArray = null;
                        break;
                    } else {
                        // Keys that differ only by letter case map to the same output entry, and
                        // the one converted last wins.
                        indexesArray.putBundle(indexString.toLowerCase(), indexData);
                    }
                }
            }
        }
        return indexesArray;
    }

    /**
     * <BR> formatDate returns formated date as string.
     * <BR>
     * @param date Date
     * @return string of formated date
     */
    private static String formatDate(final Date date) {
        // Returns null for null and otherwise 14 digits in yyyyMMddHHmmss. The digits are later
        // parsed as a long by the date value converters and read back by parseDateString.
        if (null == date) {
            return null;
        }
        // Locale.US keeps the digits ASCII whatever the device locale is, so Long.parseLong and
        // the parser accept them.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    /**
     * Converts the divided details.
     * @param dividedDetailMaps the divided detail maps
     * @param byteData the byte data
     * @param dividedDetailsRepeatMap the divided details repeat map
     * @param address the address
     * @param minutesOfDay the minutes of day
     * @return array of the divided detail information, null on error
     */
    private ArrayList<Bundle> convertDividedDetails(final ArrayList<Bundle> dividedDetailMaps,
            final byte[] byteData,
            final Bundle dividedDetailsRepeatMap,
            final int address,
            final int minutesOfDay
    ) {
        // Decodes each detail map once per repeat pass and returns the details in pass order. Any
        // failure returns null and drops all details decoded so far.
        if (null == dividedDetailMaps) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedDetailMaps is null.");
            return null;
        }
        //the number of loops and the address step of each loop.
        int count = 1;
        int addressStep = 0;
        String countKey = null;
        if (null != dividedDetailsRepeatMap) {
            count = dividedDetailsRepeatMap.getInt("count", 1);
            addressStep = dividedDetailsRepeatMap.getInt("addressStep", 0);
            countKey = dividedDetailsRepeatMap.getString("countKey");
        }

        ArrayList<Bundle> dividedDetailsArray = new ArrayList<Bundle>();
        for (int index = 0; index < count; index++) {
            if (null != countKey) {
                //index is put into Bundle of variable.
                variableBundle.putInt(countKey, index);
            }
            // Detail addresses add the outer record's address to this map's own step. For example,
            // outer address 12, step 2 and count 3 give 12, 14 and 16.
            int endAddress = address + addressStep * index;
            for (Bundle dividedDetailMap : dividedDetailMaps) {
                Bundle dividedDetail = convertDetailMeasurement(dividedDetailMap, byteData, endAddress, minutesOfDay);
                if (null == dividedDetail) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedDetail is null.");
                    return null;
                }
                dividedDetailsArray.add(dividedDetail);
            }
        }
        // Runs only after every pass succeeded. An early null return leaves the countKey entry in
        // variableBundle.
        if (null != countKey) {
            variableBundle.remove(countKey);
        }

        return dividedDetailsArray;
    }

    /**
     * executes a process according to the number of metaData information existing in metaDataMaps.
     * @param metaDataMaps The metaData.
     * @param byteData The data to analyze.
     * @param baseOffsetStartDateString Date and time in which to start.
     * @param baseMetaDataArray base array to append to
     * @return ArrayList<Bundle> It is an metaData structure array.
     */
    private ArrayList<Bundle> convertMetaDataList(
            final ArrayList<Bundle> metaDataMaps,
            final byte[] byteData,
            final String baseOffsetStartDateString,
            final ArrayList<Bundle> baseMetaDataArray
    ) {
        // Returns the base metadata followed by the newly decoded blocks, or null if any block
        // fails. A null metaDataMaps also gives null.
        ArrayList<Bundle> tempMetaDataArray = null;
        if (null == metaDataMaps) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "metaDataMaps is null.");
        } else {
            if (null != baseMetaDataArray) {
                // ArrayList.clone is shallow, so the base Bundles are shared with
                // baseMetaDataArray, but appending here does not change the caller's list.
                tempMetaDataArray = (ArrayList<Bundle>) baseMetaDataArray.clone();
            } else {
                tempMetaDataArray = new ArrayList<Bundle>();
            }

            for (Bundle metaDataMap : metaDataMaps) {
                Bundle metaData = convertMetaData(metaDataMap, byteData, baseOffsetStartDateString);
                if (null == metaData) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "metaData is null.");
                    // Failure discards the base entries too, so the caller gets null rather than a
                    // partial list.
                    tempMetaDataArray = null;
                    break;
                } else {
                    tempMetaDataArray.add(metaData);
                }
            }
        }
        return tempMetaDataArray;
    }

    /**
     * converts yearMap, monthMap, dayMap, hourMap, minuteMap, and secondMap to Date.
     * Hour, minute and second are optional and default to 0.
     * @param dateMap The date map.
     * @param byteData The data to analyze.
     * @return the date, null on error
     */
    private Date parseDate(final Bundle dateMap, final byte[] byteData) {
        // Builds a Date from the component maps. Year, month and day are required; hour, minute
        // and second are optional and read as 0 when absent. Each component is read unsigned, with
        // dataType 3, and any read failure returns null.
        long year;
        long month;
        long day;
        long hour;
        long minute;
        long second;

        Bundle yearMap = dateMap.getBundle("year");
        if (null == yearMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "yearMap is null.");
            return null;
        }
        try {
            // The year must decode to a full year. A two-digit stored year needs a "function" or
            // "calculate" step, such as adding 2000, to pass the 1900 lower bound below.
            year = readTypedValue(yearMap, byteData, 3);
        } catch (Exception e) {
            OGSCLogger.warnException(TAG, DebugLog.eLogKind.M, e, new Object[]{e.getMessage()});
            return null;
        }

        Bundle monthMap = dateMap.getBundle("month");
        if (null == monthMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "monthMap is null.");
            return null;
        }
        try {
            month = readTypedValue(monthMap, byteData, 3);
        } catch (Exception e) {
            OGSCLogger.warnException(TAG, DebugLog.eLogKind.M, e, new Object[]{e.getMessage()});
            return null;
        }

        Bundle dayMap = dateMap.getBundle("day");
        if (null == dayMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dayMap is null.");
            return null;
        }
        try {
            day = readTypedValue(dayMap, byteData, 3);
        } catch (Exception e) {
            OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, e, new Object[]{e.getMessage()});
            return null;
        }

        // A missing hour map means 0, but a present map that fails to decode makes the whole date
        // null.
        Bundle hourMap = dateMap.getBundle("hour");
        if (null != hourMap) {
            try {
                hour = readTypedValue(hourMap, byteData, 3);
            } catch (Exception e) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, e, new Object[]{e.getMessage()});
                return null;
            }
        } else {
            hour = 0;
        }

        Bundle minuteMap = dateMap.getBundle("minute");
        if (null != minuteMap) {
            try {
                minute = readTypedValue(minuteMap, byteData, 3);
            } catch (Exception e) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, e, new Object[]{e.getMessage()});
                return null;
            }
        } else {
            minute = 0;
        }

        Bundle secondMap = dateMap.getBundle("second");
        if (null != secondMap) {
            try {
                second = readTypedValue(secondMap, byteData, 3);
            } catch (Exception e) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, e, new Object[]{e.getMessage()});
                return null;
            }
        } else {
            second = 0;
        }

        // Only each component's own range is checked; day 31 is accepted for every month. The
        // deprecated Date constructor is lenient, so an impossible day such as the 31st of a
        // 30-day month rolls into the next month.
        if (1900 <= year
                && 1 <= month && month <= 12
                && 1 <= day && day <= 31
                && 0 <= hour && hour <= 23
                && 0 <= minute && minute <= 59
                && 0 <= second && second <= 59) {
            //Date counts years from 1900 and months from 0.
            return new Date(
                    (int) year - 1900,
                    (int) month - 1,
                    (int) day,
                    (int) hour,
                    (int) minute,
                    (int) second);
        }
        // Reached when any component is out of range. A stored hour of 24 or a year below 1900
        // makes the whole date null rather than being normalised.
        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "date range error "
                , Long.valueOf(year), "/"
                , Long.valueOf(month), "/"
                , Long.valueOf(day), " "
                , Long.valueOf(hour), ":"
                , Long.valueOf(minute), ":"
                , Long.valueOf(second));
        return null;
    }

    /**
     * <BR> parseDateString to parse date.
     * <BR>
     * @param dateString Date String
     * @return Date parsed date
     */
    static Date parseDateString(final String dateString) {
        // Parses the 14-digit yyyyMMddkkmmss form in the default time zone. It returns null for
        // null input or unparseable text, and SimpleDateFormat ignores text that follows a
        // successful parse.
        Date retDate = null;

        if (null != dateString) {

            // The kk hour field reads 24 as midnight, and the 00 to 23 values written by
            // formatDate parse back unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);

            try {
                retDate = sdf.parse(dateString);
            } catch (ParseException ex) {

                // Parse failures are only logged, and the null result is left to the caller.
                OGSCLogger.warn(TAG, DebugLog.eLogKind.M, ex.getMessage());
            }
        }

        return retDate;
    }

    /**
     * <BR> setValueToMemory can set bit data in the index.
     * <BR>
     * @param value Arithmetic operation result value
     * @param arrMap Index's array
     * @param byteData Index byte data
     * @return error information
     */
    private ErrorInfo setValueToMemory(final long value, final Bundle arrMap, final byte[] byteData) {

        // Encodes value into the field described by arrMap inside byteData. The steps are:
        // calculations from the map, rounding, the version 2 convert lookup, the range check, and
        // then a bit-level splice. All work happens on copyData, so byteData changes only on full
        // success.
        ErrorInfo errorInfo = OGSCErrorCode.makeError(0);

        // The copy means a failure at any later step leaves the caller's array unchanged.
        final byte[] copyData = new byte[byteData.length];
        System.arraycopy(byteData, 0, copyData, 0, byteData.length);

        long result = value;

        // This local memoryMap is the "memory_map" child, not the field of the same name.
        Bundle memoryMap = getMemoryMap();

        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memoryMap is null.");
            return OGSCErrorCode.makeError(15);
        }

        //gets setting information.
        int addressOffset = arrMap.getInt("addressOffset", 0);
        int byteOffset = 0;
        if (0 <= addressOffset) {
            byteOffset = addressOffset * getStringAsInt(memoryMap, "word_size_in_bytes", 2);
        }
        final int size = arrMap.getInt("size", 1);
        final int startBit = arrMap.getInt("startBit", 0);
        // Without bitSize the field covers every bit above startBit. For example, size 2 with
        // startBit 3 gives 13 bits.
        final int bitSize = arrMap.getInt("bitSize", size * 8 - startBit);

        // The value is passed through the map's own calculations, with any data operands read from
        // the unmodified input bytes.
        if (1 == this.formatVersion) {
            Bundle functionMap = arrMap.getBundle("function");

            if (null != functionMap) {
                try {
                    result = applyCalculations(functionMap, byteData, result);
                } catch (Exception ex) {
                    OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                    return OGSCErrorCode.makeError(12);
                }
            }
        } else {
            ArrayList<Bundle> calculateMaps = arrMap.getParcelableArrayList("calculate");

            if (null != calculateMaps) {
                try {
                    result = applyCalculateMaps(calculateMaps, byteData, result);
                } catch (Exception ex) {
                    OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                    return OGSCErrorCode.makeError(12);
                }
            }
        }

        //rounding
        final int resolution = arrMap.getInt("resolution", -1);
        // Rounding through DataConvert.round happens only when resolution is positive, after the
        // calculations and before the range check.
        if (resolution > 0) {
            result = DataConvert.round(result, resolution);
        }

        if (1 != this.formatVersion) {
            Bundle convertMap = arrMap.getBundle("convert");
            if (null != convertMap) {
                // The convert table is keyed by the decimal text of the value and replaces it with
                // the parsed entry. Values without an entry pass through unchanged.
                String tmpString = convertMap.getString(String.valueOf(result));
                if (null != tmpString) {
                    result = Long.parseLong(tmpString);
                }
            }
        }
        // Action code for out-of-range values, 0 by default. It is only consulted after the limits
        // below have been found.
        int outOfRangeAct = arrMap.getInt("outOfRangeAct", 0);
        long maxValue = Long.MAX_VALUE;
        long minValue = Long.MIN_VALUE;

        if (arrMap.containsKey("minValue")) {
            // Limits may be stored as any type whose toString is a decimal long, such as an
            // Integer or a String.
            minValue = Long.valueOf(arrMap.get("minValue").toString());
        }
        if (arrMap.containsKey("maxValue")) {
            maxValue = Long.valueOf(arrMap.get("maxValue").toString());
        }
        //minValue becomes the limit that was exceeded, or Long.MIN_VALUE when in range.
        if (result >= minValue) {
            // After this block minValue holds the limit that was crossed, or Long.MIN_VALUE when
            // the value is in range. With limits 0 and 100: 150 gives 100, -5 keeps 0, and 50
            // gives Long.MIN_VALUE.
            if (maxValue < result) {
                minValue = maxValue;
            } else {
                minValue = Long.MIN_VALUE;
            }
        }

        //out of range processing.
        if (Long.MIN_VALUE != minValue) {

            // Actions for an out-of-range value: 0 clamps to the crossed limit, 1 uses
            // "defaultValue", 2 leaves the field unwritten, 3 fails, and any other code fails with
            // a different error.
            switch (outOfRangeAct) {
            case 0:
                //clamps to the exceeded limit.
                result = minValue;
                break;
            case 1:
                if (arrMap.containsKey("defaultValue")) {
                    result = Long.parseLong(arrMap.get("defaultValue").toString());
                } else {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "defaultValue is illegal");
                    return OGSCErrorCode.makeError(15);
                }
                break;
            case 2:
                // Returns the success value without writing, so the caller cannot tell that this
                // field was skipped.
                return errorInfo;
            case 3:
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "NoChangeValueNG");
                return OGSCErrorCode.makeError(11);
            default:
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "outOfRangeAct error.");
                return OGSCErrorCode.makeError(12);
            }
        }

        // The byte range must fit inside the data before anything is read. Because the check
        // happens here, clamped and default values are bounds-checked too.
        if (copyData.length < byteOffset + size) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "set byteOffset size error.");
            return OGSCErrorCode.makeError(12);
        }

        //reads byte data.
        byte[] tmpWriteArea = new byte[size];
        System.arraycopy(copyData, byteOffset, tmpWriteArea, 0, size);
        // A byteOrder in the entry overrides the global setting, so a field can be stored in a
        // different order from the rest of the data.
        int byteOrder = arrMap.getInt("byteOrder", -1);
        if (-1 == byteOrder) {
            byteOrder = getByteOrder();
        }

        if (1 == byteOrder && size > 1) {
            tmpWriteArea = DataConvert.reverseByteArray(tmpWriteArea);
        }
        String tmpWriteAreaHexStr;
        try {
            // The field bytes become hex text and then one '0' or '1' character per bit, so the
            // splice below can work on text positions.
            tmpWriteAreaHexStr = DataConvert.byteToHexString(tmpWriteArea);
        } catch (Exception ex) {
            OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
            return OGSCErrorCode.makeError(13);
        }
        //converts to binary string.
        String writeAreaBinaryStr = hexStringToBinary(tmpWriteAreaHexStr);

        //converts value to hex.
        String valueStrTmp = String.format(Locale.US, "%016x", Long.valueOf(result));

        // The value is always written as 16 hex digits, giving 64 bit characters in two's
        // complement, so negative values keep their low bits.
        String valueStr = hexStringToBinary(valueStrTmp);

        //the lowest bitSize bits of the value
        String setStr = valueStr.substring(valueStr.length() - bitSize);

        //bit positions counted from the end of the string.
        int tmpStart = writeAreaBinaryStr.length() - (startBit + bitSize);

        // Bits are counted from the right end of the field, as extractBits counts them. Example:
        // field bits 11110000, startBit 1, bitSize 3 and value 5 (101) give tmpStart = 8 - (1 + 3)
        // = 4.
        if (0 <= tmpStart && tmpStart + bitSize <= writeAreaBinaryStr.length()) {
            int tmpEnd = tmpStart + bitSize;
            // Continuing the example, characters 4 to 6 are replaced with 101, giving 11111010
            // (0xFA). The bits outside the window keep their old values.
            String newAreaBinaryStr = new StringBuilder(writeAreaBinaryStr).replace(tmpStart, tmpEnd, setStr).toString();

            String writeAreaHexStr = binaryStringToHex(newAreaBinaryStr);

            byte[] tmpBytes = DataConvert.hexStringToByte(writeAreaHexStr);

            // The field is put back into its stored byte order before it is copied into the data.
            if (1 == byteOrder && tmpBytes.length > 1) {
                tmpBytes = DataConvert.reverseByteArray(tmpBytes);
            }

            //sets the value to data.
            System.arraycopy(tmpBytes, 0, copyData, byteOffset, size);
            // Only the field's own bytes changed in copyData, and the whole array is copied back
            // over the caller's array.
            System.arraycopy(copyData, 0, byteData, 0, byteData.length);

            return errorInfo;
        }
        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "set bit error.");
        return OGSCErrorCode.makeError(12);
    }

    /**
     * confirms the parity and counts parity errors.
     * @param byteLayout Parity layout ("E" even, "O" odd).
     * @param address DataPointer read address.
     * @param checkData Checked data.
     */
    private void checkParity(String byteLayout, int address, byte[] checkData) {
        // Checks one parity-protected field and increments parityErrorCount on a mismatch. It
        // never fails the caller; layout or read problems are only logged.
        int checkType;

        // "E" is tested first, so a layout containing both letters is treated as even.
        if (-1 != byteLayout.indexOf("E")) {
            checkType = 1;
        } else if (-1 != byteLayout.indexOf("O")) {
            checkType = 0;
        } else {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "there is no parity check setting error.");
            checkType = -1;
        }

        if (-1 == checkType) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "no parity rule error: ", Integer.valueOf(-1));
            return;
        }

        //read pointer same as data.
        int dataPointer = readUnsignedValue(checkData, byteLayout.length() / 8, address);

        // A negative read, either out of range or with the top bit set in four bytes, skips the
        // check and counts no error.
        if (0 > dataPointer) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dataPointer error: ", Integer.valueOf(dataPointer));
            return;
        }

        //counts the set bits.
        int count = 0;
        // The count covers the lowest layout-length bits of the whole field, flag bits included.
        // For example, a 16-character layout over 0x0103 counts three set bits.
        for (int bit = 0; bit < byteLayout.length(); bit++) {
            if (1 == (dataPointer & 1)) {
                count++;
            }
            dataPointer = dataPointer >> 1;
        }

        boolean parity = (0 == count % 2);
        // "O" needs an odd count and "E" an even count. In the example, three set bits pass an "O"
        // layout and count one error for an "E" layout.
        if (!((0 == checkType && !parity) || (1 == checkType && parity))) {
            parityErrorCount++;
        }
    }

    /**
     * inspects check sum.
     * @param byteData The data to inspect.
     * @param numberOfBlocks Number of blocks.
     * @return true when inspection is fine.
     */
    protected static boolean verifyBlockChecksums(final byte[] byteData, final int numberOfBlocks) {
        // Splits the data into numberOfBlocks equal sub-blocks. The second-to-last byte of each
        // sub-block must equal the byte-sized sum of every byte before it. The last byte is not
        // part of the sum; verifySubBlocks checks that byte.
        boolean ret = true;

        if (null == byteData || 0 != byteData.length % numberOfBlocks) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data error.");
            return false;
        }

        // The data length must divide evenly by the block count, which the check above enforces.
        int subBlockSize = byteData.length / numberOfBlocks;

        // Three bytes is the minimum: at least one summed byte, the checksum byte and the final
        // byte.
        if (3 > subBlockSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "subBlockSize error.");
            return false;
        }

        byte[] subData = new byte[subBlockSize];
        for (int checksumArrayIndex = 0; checksumArrayIndex < numberOfBlocks; checksumArrayIndex++) {
            // Each pass reuses the same buffer, overwriting it with the next sub-block.
            System.arraycopy(byteData, checksumArrayIndex * subBlockSize, subData, 0, subBlockSize);
            //the checksum is the byte sum of all bytes before it.
            byte checksum = subData[subBlockSize - 2];
            byte calcValue = 0;
            for (int blockSubIndex = 0; blockSubIndex < subBlockSize - 2; blockSubIndex++) {
                // The compound assignment narrows to byte, so the sum wraps modulo 256. For
                // sub-block 0x10 0x20 0x30 xx the sum is 0x30, which matches the checksum byte
                // 0x30.
                calcValue += (subData[blockSubIndex] & 0xFF);
            }

            // Returns false at the first bad sub-block; later blocks are not checked.
            if (checksum != calcValue) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, byteData, "/", Integer.valueOf(numberOfBlocks), " : checkSum[",
                        Integer.valueOf(checksumArrayIndex), "] = ", Byte.valueOf(checksum), " != ", Byte.valueOf(calcValue));
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * returns the information of byteOrder existing in settings.
     * @return byte order, 0 when not set.
     */
    private int getByteOrder() {
        // Global byte order, 0 when unset. Readers compare it with 1 to decide whether to reverse
        // multi-byte fields.
        return settings.getInt("byteOrder", 0);
    }

    /**
     * counts the number of index.
     * @param countFormat Index count format.
     * @return Number of index for which the format exists.
     */
    private int countFormatEntries(final String countFormat) {
        // Probes keys numbered 1, 2, 3 and so on, and stops at the first number whose key is
        // missing or not a valid non-negative number. The numbering must be contiguous from 1, and
        // 0 is returned when key 1 is absent.
        int count = 0;
        Bundle memoryMap = getMemoryMap();

        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
        } else {
            int i = 0;
            while (true) {
                i++;
                // The format string receives a Long, so it must use %d.
                String format = String.format(Locale.US, countFormat, Long.valueOf(i));
                if (-1 == getStringAsInt(memoryMap, format, -1)) {
                    break;
                }
                count = i;
            }
        }
        return count;
    }

    /**
     * returns the memory map.
     * @return the "memory_map" bundle.
     */
    final Bundle getMemoryMap() {
        return memoryMap.getBundle("memory_map");
    }

    /**
     * one measured value.
     * @param mh Measurement's value Map.
     * @param data Data to measure.
     * @return one measurement's measurement value data.
     */
    private Bundle convertMeasurementValue(final Bundle mh, final byte[] data) {
        // Decodes one measurement into "measurement", "exponent" and "unit". A map without "value"
        // still gets exponent and unit but no measurement. A unit that is not hex fails the whole
        // measurement with null.
        Bundle measureData = null;

        if (null == mh) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "measurementValueMap is null.");
        } else {
            measureData = new Bundle();

            int dataType = 4;
            int valueType = 0;
            Bundle value = mh.getBundle("value");
            if (null != value) {

                long lValue = 0;
                // Version 1 marks dates with dataType 10 and version 2 with valueType 1. In
                // version 2, dataType stays 4, which only matters in version 1.
                if (1 == this.formatVersion) {
                    dataType = mh.getInt("dataType", 4);
                    // data type 10 is a date
                    if (10 == dataType) {
                        valueType = 1;
                    }
                } else {
                    valueType = mh.getInt("valueType", 0);
                }

                if (0 == valueType) {
                    try {
                        lValue = readTypedValue(value, data, dataType);
                    } catch (Exception ex) {
                        OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                        return null;
                    }
                } else {
                    // A date that fails to decode becomes 0 instead of failing the measurement.
                    Date date = parseDate(value, data);
                    if (null != date) {
                        // A date becomes its 14 yyyyMMddHHmmss digits read as one long number.
                        lValue = Long.parseLong(formatDate(date));
                    } else {
                        lValue = 0;
                    }
                }

                if (1 == this.formatVersion) {
                    Bundle convertMap = mh.getBundle("convert");
                    // The version 1 convert lookup runs after the date step, so a date value can
                    // also be remapped.
                    if (null != convertMap) {
                        String tempString = convertMap.getString(String.valueOf(lValue));
                        if (null != tempString) {
                            lValue = Long.parseLong(tempString);
                        }
                    }
                }

                measureData.putLong("measurement", lValue);
            }
            // Version 1 stores the power-of-ten exponent under "index".
            int exponent = mh.getInt("index", 0);

            String unitString = mh.getString("unit", "0000");
            int unit = 0;
            try {
                // The unit is hex text; for example, "0F11" becomes 3857 and the default "0000"
                // becomes 0.
                unit = Integer.parseInt(unitString, 16);
            } catch (NumberFormatException ex) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                return null;
            }
            measureData.putInt("exponent", exponent);
            measureData.putInt("unit", unit);
        }

        return measureData;
    }

    /**
     * Converts one divided detail measurement.
     * @param dividedDetailMap the divided detail map
     * @param byteData the byte data
     * @param address the address
     * @param minutesOfDay the start minute of the day
     * @return the detail measurement, null on error
     */
    private Bundle convertDetailMeasurement(
            final Bundle dividedDetailMap,
            final byte[] byteData,
            final int address,
            final int minutesOfDay
    ) {
        // Decodes one slot of divided data: a time offset, a time length and a measurement, all
        // read at the given address. A failed or negative time value makes the whole detail null.
        if (null == dividedDetailMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dividedDetailMap is null.");
            return null;
        }

        Bundle timeOffsetMap = dividedDetailMap.getBundle("timeOffset");
        Bundle timeSlotMap = dividedDetailMap.getBundle("timeSlot");
        Bundle timeLengthMap = dividedDetailMap.getBundle("timeLength");
        int timeOffset;
        int timeDataLength;
        try {
            // An explicit "timeOffset" map is used as is; "timeSlot" is only the fallback.
            if (null != timeOffsetMap) {
                timeOffset = (int) decomposeValue(timeOffsetMap, byteData, address, -1);
            } else {
                if (null == timeSlotMap) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "timeOffsetMap/timeSlotMap is null.");
                    return null;
                }
                // time slot relative to the start minute, wrapped at 1440 minutes a day
                timeOffset = ((int) decomposeValue(timeSlotMap, byteData, address, -1)
                        + 1440 - minutesOfDay) % 1440;
            }

            // "timeLength" is required: a missing map makes decomposeValue throw, and the catch
            // below returns null.
            timeDataLength = (int) decomposeValue(timeLengthMap, byteData, address, -1);

            if (0 > timeOffset || 0 > timeDataLength) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "timeOffset = " + timeOffset + ", timeLength = " + timeDataLength);
                return null;
            }
        } catch (Exception ex) {
            OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
            return null;
        }

        Bundle detailMeasurementMap = dividedDetailMap.getBundle("detailMeasurement");
        if (null == detailMeasurementMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "detailMeasurementMap is null.");
            return null;
        }
        long dataStorage;
        try {
            // The measurement is read at the same address as the time fields, so each repeat pass
            // reads one consistent slot.
            dataStorage = decomposeValue(detailMeasurementMap, byteData, address, -1);
        } catch (Exception ex) {
            OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
            return null;
        }
        Bundle detailMeasurement = new Bundle();
        detailMeasurement.putInt("timeOffset", timeOffset);
        detailMeasurement.putInt("timeLength", timeDataLength);
        detailMeasurement.putLong("detailMeasurement", dataStorage);

        return detailMeasurement;
    }

    /**
     * processing of one index.
     * @param indexMap Data of one index.
     * @param byteData The data to measure.
     * @param offsetStartDateString Start date information.
     * @param baseIndexMap Index which will be base information.
     * @return a resulting Bundle.
     */
    private Bundle convertIndex(final Bundle indexMap,
            final byte[] byteData,
            final String offsetStartDateString,
            final Bundle baseIndexMap
    ) {
        // Converts one index into a measurement Bundle built on a clone of the base entry. Version
        // 1 merges every key from convertMeasurementValue. Version 2 fills "measurement",
        // "measurements", "exponent" and "unit" separately. Metadata is added only when a start
        // date string is given.
        if (null == indexMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "indexMap is null.");
            return null;
        }
        Bundle measureData;
        if (null != baseIndexMap) {
            // The clone keeps earlier values of this index that this pass does not rewrite.
            measureData = (Bundle) baseIndexMap.clone();
        } else {
            measureData = new Bundle();
        }

        if (1 == this.formatVersion) {

            Bundle measurementValue = convertMeasurementValue(indexMap, byteData);
            if (null == measurementValue) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "measurementValue is null.");
                return null;
            }
            // putAll overwrites "measurement", "exponent" and "unit" from this pass.
            measureData.putAll(measurementValue);
        } else {
            Bundle measurementMap = indexMap.getBundle("measurement");
            if (null != measurementMap) {
                // In version 2, a measurement that fails to decode is skipped rather than failing
                // the index, so the base value, if any, survives.
                Bundle measurementEntryMap = convertMeasurementValue(measurementMap, byteData);
                if (null != measurementEntryMap) {
                    measureData.putLong("measurement", measurementEntryMap.getLong("measurement", 0));
                }
            }

            Bundle measurementsMap = indexMap.getBundle("measurements");
            if (null != measurementsMap) {
                // A null or empty measurements array is skipped in the same way.
                long[] measurements = convertMeasurements(measurementsMap, byteData);
                if ((null != measurements) && (0 < measurements.length)) {
                    measureData.putLongArray("measurements", measurements);
                }
            }

            // Exponent and unit are set only once; a base that already holds them keeps its
            // values.
            if (null == baseIndexMap || !baseIndexMap.containsKey("exponent")) {
                measureData.putInt("exponent", indexMap.getInt("exponent", 0));
            }

            if (null == baseIndexMap || !baseIndexMap.containsKey("unit")) {
                String unitString = "0000";
                if (indexMap.containsKey("unit")) {
                    // The unit may be literal hex text, or a decomposition map whose decoded value
                    // is looked up in its convert table.
                    Object objUnit = indexMap.get("unit");
                    if (objUnit instanceof String) {
                        unitString = (String) objUnit;
                    } else if (objUnit instanceof Bundle) {
                        try {
                            unitString = getConvertedString((Bundle) objUnit, byteData);
                        } catch (Exception ex) {
                            OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                            return null;
                        }
                    }
                }

                int unit = 0;
                try {
                    // A null string from getConvertedString, meaning no convert entry, leaves the
                    // unit at 0.
                    unit = (null != unitString) ? Integer.parseInt(unitString, 16) : unit;
                } catch (NumberFormatException ex) {
                    OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                    return null;
                }
                measureData.putInt("unit", unit);
            }
        }

        // Without a start string, metadata maps are ignored entirely; this happens with
        // getNoTimeData and no date.
        if (null != offsetStartDateString) {
            ArrayList<Bundle> metaDataMaps = indexMap.getParcelableArrayList("metaData");
            if (null != metaDataMaps) {
                ArrayList<Bundle> metaDataBase = null;
                if (null != baseIndexMap) {
                    metaDataBase = baseIndexMap.getParcelableArrayList("metaData");
                }
                // New metadata blocks are appended after the base entry's blocks.
                ArrayList<Bundle> metaDataArray = convertMetaDataList(metaDataMaps, byteData, offsetStartDateString, metaDataBase);
                if (null == metaDataArray) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "metaDataArray is null.");
                    return null;
                }
                measureData.putParcelableArrayList("metaData", metaDataArray);
            }
        }

        return measureData;
    }

    /**
     * <BR> decomposeValue calculates value from block.
     * <BR>
     * @param map decomposition information
     * @param block block for extract value
     * @param offset address offset added to the map's addressOffset
     * @param valueType value type used by format version 1 (1 is signed)
     * @return value
     * @throws Exception
     */
    private long decomposeValue(
            final Bundle map,
            final byte[] block,
            final int offset,
            final int valueType
    ) throws Exception {
        // Resolves one value from a map in this order: a conditional "if", then a version 2
        // "literal" or "variable", otherwise a bit field from block. It then applies the version 1
        // "function" or the version 2 "calculate", and finally the version 2 "convert". Every
        // failure is rethrown as an Exception with a short label.
        if (null == map) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "decompositionInfo is null.");
            throw new Exception("decompositionInfoException");
        }

        long decompositedValue;

        Bundle ifMap = map.getBundle("if");
        if (null != ifMap) {
            try {
                // Both sides are decoded at offset 0 with valueType 0, so a condition ignores the
                // caller's repeat offset. For example, left reads a flag byte, right is literal 0
                // and the operator is "==": the result then comes from "true" when the flag is 0
                // and from "false" otherwise.
                long lLeftValue = decomposeValue(ifMap.getBundle("leftValue"), block, 0, 0);
                long lRightValue = decomposeValue(ifMap.getBundle("rightValue"), block, 0, 0);
                String operationString = ifMap.getString("relationalOperation", null);
                if (null == operationString) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "operationStr is null.");
                    throw new Exception("relationalOperationInfoException");
                }
                boolean result;
                if (operationString.equals("==")) {
                    result = (lLeftValue == lRightValue);
                } else if (operationString.equals("!=")) {
                    result = (lLeftValue != lRightValue);
                } else if (operationString.equals("<")) {
                    result = (lLeftValue < lRightValue);
                } else if (operationString.equals("<=")) {
                    result = (lLeftValue <= lRightValue);
                } else if (operationString.equals(">")) {
                    result = (lLeftValue > lRightValue);
                } else if (operationString.equals(">=")) {
                    result = (lLeftValue >= lRightValue);
                } else {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "relationalOperation is outside the definition");
                    throw new Exception("relationalOperationInfoException");
                }
                Bundle returnMap;
                if (result) {
                    returnMap = ifMap.getBundle("true");
                } else {
                    returnMap = ifMap.getBundle("false");
                }
                // The chosen branch is a full decomposition map, so it may hold its own "if",
                // literal or bit field. A missing branch throws from the null check at the top.
                decompositedValue = decomposeValue(returnMap, block, 0, 0);
            } catch (NumberFormatException ex) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                throw new Exception("ifMapException");
            }
        } else if (1 != formatVersion && map.containsKey("literal")) {
            try {
                decompositedValue = getRequiredLong(map, "literal");
            } catch (NumberFormatException ex) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                throw new Exception("literalException");
            }
        } else if (1 != formatVersion && map.containsKey("variable")) {
            // Reads a loop counter published by a repeat loop. The lookup fails when no loop with
            // that countKey is running.
            String tagString = map.getString("variable");
            try {
                decompositedValue = getRequiredLong(variableBundle, tagString);
            } catch (NumberFormatException ex) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                throw new Exception("VariableException");
            }
        } else {
            // Here addressOffset is a byte offset, plus the caller's offset. Repeat loops
            // therefore move every field of a pass by the same number of bytes.
            int address = map.getInt("addressOffset", 0) + offset;
            int size = map.getInt("size", 1);
            //reads the information from array.
            byte[] data = new byte[size];
            // The copy happens before the checks below. A range outside block makes
            // System.arraycopy throw, and the caller catches that as a generic Exception.
            System.arraycopy(block, address, data, 0, size);

            int startBit = map.getInt("startBit", 0);
            // Like setValueToMemory, bitSize defaults to all bits above startBit.
            int bitSize = map.getInt("bitSize", size * 8 - startBit);
            //validates the address and size to be positive values.
            if (0 > address || 0 > size || 0 > startBit || 0 > bitSize) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address:", Integer.valueOf(address), ",size:", Integer.valueOf(size),
                        ",startBit:", Integer.valueOf(startBit), ",bitSize:", Integer.valueOf(bitSize));
                throw new Exception("decompositionInfoException");
            }
            // A per-map byteOrder overrides the global one.
            int byteOrder = map.getInt("byteOrder", -1);
            if (-1 == byteOrder) {
                byteOrder = getByteOrder();
            }

            // Version 2 takes signedness from the map's "signed" key (1 is signed); version 1 uses
            // the caller's valueType.
            int valueTypeIn = (1 != formatVersion) ? map.getInt("signed", 0) : valueType;
            try {
                // Example: addressOffset 2, size 2, bitSize 12 over bytes 0x12 0x34 gives 0x1234 &
                // 0xFFF = 0x234 = 564.
                decompositedValue = extractBits(data, startBit, bitSize, valueTypeIn, byteOrder);
            } catch (Exception ex) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                throw new Exception("getBitDataException");
            }
        }

        // Calculations run on the value from any form, literals and variables included, and read
        // their operands from the whole block.
        if (1 == formatVersion) {
            try {
                Bundle functionMap = map.getBundle("function");
                if (null != functionMap) {
                    decompositedValue = applyCalculations(functionMap, block, decompositedValue);
                }
            } catch (Exception ex) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                throw new Exception("functionException");
            }
        } else {
            try {
                ArrayList<Bundle> calculateMaps = map.getParcelableArrayList("calculate");
                if (null != calculateMaps) {
                    decompositedValue = applyCalculateMaps(calculateMaps, block, decompositedValue);
                }
            } catch (Exception ex) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                throw new Exception("calculateException");
            }
        }

        if (1 != formatVersion) {
            Bundle convertMap = map.getBundle("convert");
            //replaces the value by the converted number if the convert map contains it.
            if (null != convertMap) {
                // The lookup key is the decimal text, so a negative result is looked up as, for
                // example, "-4".
                String postConvertData = convertMap.getString(String.valueOf(decompositedValue));
                if (null != postConvertData) {
                    decompositedValue = Long.parseLong(postConvertData);
                }
            }
        }

        return decompositedValue;
    }

    /**
     * Converts a binary string to a hex string.
     *
     * @param binaryString the binary string
     * @return the string, empty on error
     */
    private static String binaryStringToHex(final String binaryString) {
        // Turns each group of four '0'/'1' characters into one lowercase hex digit; for example,
        // "11111010" becomes "fa". Characters past the last full group are dropped, and null or
        // empty input gives "".
        String hexString = null;

        if (null != binaryString && 0 < binaryString.length()) {

            hexString = "";

            // Groups are taken left to right, so the string must be aligned on four-character
            // boundaries for the digits to match whole bytes.
            for (int i = 0; i < binaryString.length() / 4; i++) {
                // Convert 4bit to one hex digit.
                String value = binaryString.substring(i * 4, i * 4 + 4);
                if (0 == value.compareTo("0000")) {

                    hexString = hexString + "0";

                } else if (0 == value.compareTo("0001")) {

                    hexString = hexString + "1";

                } else if (0 == value.compareTo("0010")) {

                    hexString = hexString + "2";

                } else if (0 == value.compareTo("0011")) {

                    hexString = hexString + "3";

                } else if (0 == value.compareTo("0100")) {

                    hexString = hexString + "4";

                } else if (0 == value.compareTo("0101")) {

                    hexString = hexString + "5";

                } else if (0 == value.compareTo("0110")) {

                    hexString = hexString + "6";

                } else if (0 == value.compareTo("0111")) {

                    hexString = hexString + "7";

                } else if (0 == value.compareTo("1000")) {

                    hexString = hexString + "8";

                } else if (0 == value.compareTo("1001")) {

                    hexString = hexString + "9";

                } else if (0 == value.compareTo("1010")) {

                    hexString = hexString + "a";

                } else if (0 == value.compareTo("1011")) {

                    hexString = hexString + "b";

                } else if (0 == value.compareTo("1100")) {

                    hexString = hexString + "c";

                } else if (0 == value.compareTo("1101")) {

                    hexString = hexString + "d";

                } else if (0 == value.compareTo("1110")) {

                    hexString = hexString + "e";

                } else if (0 == value.compareTo("1111")) {

                    hexString = hexString + "f";

                } else {

                    // Any group that is not binary ends the conversion with "", which
                    // hexStringToBinary-based callers then pass on to DataConvert.
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "string error.");
                    hexString = "";
                    break;
                }

            }

        } else {
            hexString = "";
        }

        return hexString;
    }

    /**
     * <BR> checksum of a single block
     */
    protected static boolean verifyCheckSum(byte[] blocks) {
        // Treats the whole array as one sub-block for verifyBlockChecksums.
        return verifyBlockChecksums(blocks, 1);
    }

    /**
     * Measurements which are repeated at an address step.
     * @param mh measurements map.
     * @param data Data to measure.
     * @return measured values, null on error.
     */
    private long[] convertMeasurements(final Bundle mh, final byte[] data) {
        // Reads every value map once per pass, moving the address by addressStep each pass. The
        // values come out pass by pass: with step 4, 2 passes and maps A and B, the order is A@0,
        // B@0, A@4, B@4. Any decode failure returns null.
        if (null == mh) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "measurementsMap is null.");
            return null;
        }
        int addressStep = mh.getInt("addressStep", -1);
        if (0 >= addressStep) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "can not get addressStep.");
            return null;
        }
        int loopCount = mh.getInt("repeatTimes", -1);
        if (0 >= loopCount) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "can not get repeatTimes.");
            return null;
        }
        ArrayList<Bundle> valueMaps = mh.getParcelableArrayList("value");
        if ((null == valueMaps) || (0 == valueMaps.size())) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "valueMaps is null.");
            return null;
        }
        // The array is sized for all passes up front. Slots that are never filled stay 0.
        long[] measurements = new long[valueMaps.size() * loopCount];

        int line = 0;
        //applies processing to each item while relocating an address by each loop.
        for (int index = 0; index < loopCount; index++) {

            int address = addressStep * index;

            for (Bundle valueMap : valueMaps) {
                if (null == valueMap) {
                    // A null map ends only the current pass. Later passes then fill the slots left
                    // over, so the zeros collect at the end.
                    break;
                }
                try {
                    // valueType 0 makes version 1 reads unsigned; version 2 uses each map's
                    // "signed" key instead.
                    measurements[line++] = decomposeValue(valueMap, data, address, 0);
                } catch (Exception ex) {
                    OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                    return null;
                }
            }
        }

        return measurements;
    }

    /**
     * Converts the device setting information of one user.
     * @param decompositionInfo setting information maps
     * @param byteData the data
     * @return dictionary of device setting information, with the default check result under "100f"
     */
    private Bundle convertSettingInfo(final Bundle decompositionInfo, final byte[] byteData) {
        // Decodes every setting of one user into {data, exponent, unit} keyed by the lower-cased
        // setting key, and adds a summary entry "100f". Any setting that fails makes the whole
        // user null.
        Bundle result = new Bundle();

        if (null == decompositionInfo) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "decompositionInfo is null.");
            return null;
        }

        if (null == byteData) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "byteData is null.");
            return null;
        }

        // 0: not checked, 1: all default values, 2: a value differs from its default
        int errorFlag = 0;

        // Bundle key order is not fixed, but the final flag does not depend on it, because a 2 is
        // never replaced.
        Set<String> keySet = decompositionInfo.keySet();
        for (String key : keySet) {
            Bundle settingInfoMap = decompositionInfo.getBundle(key);
            if (null == settingInfoMap) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "settingInfoMap is null.");
                return null;
            }

            int dataType = 4;
            int valueType = 0;
            // Same date selection as convertMeasurementValue: dataType 10 in version 1, valueType
            // 1 otherwise.
            if (1 == this.formatVersion) {
                dataType = settingInfoMap.getInt("dataType", 4);

                // data type 10 is a date
                if (10 == dataType) {
                    valueType = 1;
                }
            } else {
                valueType = settingInfoMap.getInt("valueType", 0);
            }

            Bundle valueMap = settingInfoMap.getBundle("value");
            if (null == valueMap) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "valueMap is null.");
                return null;
            }

            long lValue = 0;
            if (0 == valueType) {
                try {
                    lValue = readTypedValue(valueMap, byteData, dataType);
                } catch (Exception ex) {
                    OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                    return null;
                }
            } else {
                // An undecodable date becomes 0, and the setting is still reported.
                Date date = parseDate(valueMap, byteData);
                if (null != date) {
                    lValue = Long.parseLong(formatDate(date));
                } else {
                    lValue = 0;
                }
            }

            if (1 == this.formatVersion) {
                Bundle convertMap = settingInfoMap.getBundle("convert");
                if (null != convertMap) {
                    String tempString = convertMap.getString(String.valueOf(lValue));
                    if (null != tempString) {
                        lValue = Long.parseLong(tempString);
                    }
                }
            }

            int exponent = 0;
            if (1 == this.formatVersion) {
                // The exponent key differs by dialect: "index" in version 1, "exponent" otherwise.
                exponent = settingInfoMap.getInt("index", 0);
            } else {
                exponent = settingInfoMap.getInt("exponent", 0);
            }

            String unitString = settingInfoMap.getString("unit", "0000");
            int unit = 0;
            try {
                unit = Integer.parseInt(unitString, 16);
            } catch (NumberFormatException e) {
                OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, e, new Object[]{e.getMessage()});
                return null;
            }

            String resultString = null;
            int type = settingInfoMap.getInt("type", 0);
            // Type 0 gives decimal text; any other type gives lowercase hex without a prefix. A
            // negative value prints as its 64-bit two's complement, so -1 gives
            // "ffffffffffffffff".
            if (0 == type) {
                resultString = String.valueOf(lValue);
            } else {
                // hex
                resultString = String.format(Locale.US, "%x", Long.valueOf(lValue));
            }

            Bundle inner = new Bundle();
            inner.putString("data", resultString);
            inner.putInt("exponent", exponent);
            inner.putInt("unit", unit);
            long defaultCheck = -1;
            // "defaultCheck" may be stored as any type whose toString is a decimal long. Without
            // it the setting takes no part in the flag.
            if (settingInfoMap.containsKey("defaultCheck")) {
                defaultCheck = Long.parseLong(settingInfoMap.get("defaultCheck").toString());
            }

            // Example: the first checked setting equals its default, so the flag becomes 1; a
            // second differs, so it becomes 2; a third that matches leaves it at 2. The result is
            // 0 when nothing was checked.
            if ((0 <= defaultCheck) && (2 != errorFlag)) {
                if (lValue == defaultCheck) {
                    errorFlag = 1;
                } else {
                    errorFlag = 2;
                }
            }

            // Keys are lower-cased, so setDeviceSettings looks them up in lower case first.
            result.putBundle(key.toLowerCase(), inner);
        }

        Bundle lastInner = new Bundle();
        lastInner.putString("data", String.valueOf(errorFlag));
        lastInner.putInt("exponent", 0);
        lastInner.putInt("unit", 0);

        // The summary uses the same {data, exponent, unit} shape as a real setting, with the flag
        // as decimal text.
        result.putBundle("100f", lastInner);

        return result;
    }

    /**
     * <BR> hexStringToBinary Convert the hex string to binary string.
     * <BR>
     * @param hexString hex string to convert
     * @return binary string, empty on error
     */
    private static String hexStringToBinary(final String hexString) {
        // Turns each hex digit, upper or lower case, into four '0'/'1' characters; for example,
        // "fa" becomes "11111010". Any other character makes the whole result "".
        if (null == hexString || 0 == hexString.length()) {
            return "";
        }
        StringBuffer bString = new StringBuffer();
        for (int i = 0; i < hexString.length(); i++) {
            // A new char array is built for every character, so long inputs cost quadratic time.
            char c = hexString.toCharArray()[i];
            String bTmp = null;
            switch (c) {
            case '0':
                bTmp = "0000";
                break;
            case '1':
                bTmp = "0001";
                break;
            case '2':
                bTmp = "0010";
                break;
            case '3':
                bTmp = "0011";
                break;
            case '4':
                bTmp = "0100";
                break;
            case '5':
                bTmp = "0101";
                break;
            case '6':
                bTmp = "0110";
                break;
            case '7':
                bTmp = "0111";
                break;
            case '8':
                bTmp = "1000";
                break;
            case '9':
                bTmp = "1001";
                break;
            case 'a':
            case 'A':
                bTmp = "1010";
                break;
            case 'b':
            case 'B':
                bTmp = "1011";
                break;
            case 'c':
            case 'C':
                bTmp = "1100";
                break;
            case 'd':
            case 'D':
                bTmp = "1101";
                break;
            case 'e':
            case 'E':
                bTmp = "1110";
                break;
            case 'f':
            case 'F':
                bTmp = "1111";
                break;
            default:
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "string error.");
                // The early return drops the digits already converted.
                return "";
            }
            bString.append(bTmp);
        }

        return bString.toString();
    }

    /**
     * Reads a value and returns its entry in the convert map.
     * @param decompositionInfo decomposition information
     * @param byteData the data
     * @return the converted string, null if the convert map has no entry
     */
    private String getConvertedString(final Bundle decompositionInfo, final byte[] byteData) throws Exception {
        // Reads an unsigned bit field the way decomposeValue does, but with addressOffset as a
        // plain byte offset and no conditionals or calculations. It returns the string that the
        // map's convert table gives for the decimal value, or null when there is no table or no
        // entry.
        if (null == decompositionInfo) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "decompositionInfo is null.");
            throw new Exception("decompositionInfoException");
        }

        int addressOffset = decompositionInfo.getInt("addressOffset", 0);
        int sizeInt = decompositionInfo.getInt("size", 1);
        int startBit = decompositionInfo.getInt("startBit", 0);
        int bitSize = decompositionInfo.getInt("bitSize", sizeInt * 8 - startBit);

        //validates the address and size to be positive values.
        if ((addressOffset < 0) || (sizeInt < 0) || (startBit < 0) || (bitSize < 0)) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address:", Integer.valueOf(addressOffset), "size:", Integer.valueOf(sizeInt),
                    "startBit:", Integer.valueOf(startBit), "bitSize:", Integer.valueOf(bitSize));
            throw new Exception("decompositionInfoException");
        }

        byte[] data = new byte[sizeInt];
        // The range is validated above for sign only. A range past the end of byteData makes
        // System.arraycopy throw, which convertIndex catches.
        System.arraycopy(byteData, addressOffset, data, 0, sizeInt);

        int byteOrder = decompositionInfo.getInt("byteOrder", -1);
        if (-1 == byteOrder) {
            byteOrder = getByteOrder();
        }

        long retInt;
        try {
            // Always unsigned, so table keys are non-negative decimal numbers.
            retInt = extractBits(data, startBit, bitSize, 0, byteOrder);
        } catch (Exception ex) {
            OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
            throw new Exception("getBitDataException");
        }

        Bundle convertMap = decompositionInfo.getBundle("convert");
        String element = null;
        if (null != convertMap) {
            // The lookup key is the decimal text of the field, so a field value of 3 reads the
            // entry "3".
            element = convertMap.getString(String.valueOf(retInt));
        }

        return element;
    }

    /**
     * <BR> clearUnsendBits writes the clear value of the unsend number of an index.
     * <BR>
     *
     * @param index index number
     * @param data data to write to
     * @return errorInfo
     */
    private ErrorInfo clearUnsendBits(final int index, final byte[] data) {
        // Overwrites the unsend-count field of one index with that index's configured clear value,
        // using the "write" byte offset. A missing offset or a missing clear value is treated as
        // nothing to clear and still returns success.
        ErrorInfo errorInfo = OGSCErrorCode.makeError(0);

        Bundle memoryMap = getMemoryMap();

        if (null == memoryMap) {
            errorInfo = OGSCErrorCode.makeError(15);
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
        } else {
            String byteOffsetKeyString = String.format(Locale.US, "index_%d_num_of_unsend_byte_offset_in_write", Long.valueOf(index));

            // A missing or invalid offset is only logged, and the method still returns the success
            // value.
            int addr = getStringAsInt(memoryMap, byteOffsetKeyString, -1);

            if (0 <= addr) {

                String bitLayoutKeyString = String.format(Locale.US, "index_%d_num_of_unsend_bit_layout", Long.valueOf(index));
                String bitLayoutString = memoryMap.getString(bitLayoutKeyString);
                if (null == bitLayoutString) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "bitLayout error.");
                    return OGSCErrorCode.makeError(12);
                }

                String clearValueKeyString = String.format(Locale.US, "index_%d_num_of_unsend_clear_value", Long.valueOf(index));

                String clearValueString = memoryMap.getString(clearValueKeyString);
                if (null == clearValueString) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "It does not clear because the setting value does not exist");
                    // A missing clear value is not an error: the index simply has nothing to
                    // reset.
                    return errorInfo;
                }

                long clearValue;
                try {
                    // The clear value is hex text, so "12A" is 0x12A.
                    clearValue = Long.parseLong(clearValueString, 16);
                } catch (NumberFormatException ex) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "convert Hex error.");
                    return OGSCErrorCode.makeError(12);
                }
                // write clearValue
                final int byteSize = bitLayoutString.length() / 8;

                long dataPointer = clearValue;

                // Writes whole bytes, lowest byte first, for layout-length/8 bytes, so bits above
                // that width are dropped. Example: 0x12A with a 16-character layout at offset 4
                // writes 0x2A then 0x01.
                for (int i = 0; i < byteSize; i++) {

                    byte maskedValueNum = (byte) (dataPointer & 0xFF);
                    dataPointer = dataPointer >> 8;
                    int writeAddr;
                    // With global byteOrder 1 the lowest byte goes to the first address (data[4] =
                    // 0x2A, data[5] = 0x01); otherwise it goes to the last address (data[5] =
                    // 0x2A, data[4] = 0x01).
                    if (getByteOrder() == 1 && byteSize > 1) {
                        writeAddr = addr + i;
                    } else {
                        writeAddr = addr + byteSize - i - 1;
                    }
                    // Bytes already written into the array stay there on this error.
                    // clearUnsendNumbers passes a copy, so the caller's data is unaffected.
                    if (writeAddr >= data.length) {
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "index error.");
                        return OGSCErrorCode.makeError(12);
                    }
                    data[writeAddr] = maskedValueNum;
                }
            } else {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "addr not found");
            }
        }

        return errorInfo;
    }

    /**
     * Obtains the DataPointer value.
     * @param index Index number.
     * @param data Data of the index.
     * @return the data pointer multiplied by the ratio minus 1, -1 on error.
     */
    protected final int getDataPointerValue(int index, byte[] data) {
        // Returns the position of the latest record, counted from 0 and scaled to this index's
        // record count. It reads the data pointer of the dependent index, applies a correction,
        // wraps the result into the pointer range, then scales by the size ratio.
        Bundle memoryMap = getMemoryMap();

        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
            return -1;
        }
        // Indexes without a user ID share the pointer of the index they depend on, so the pointer
        // layout keys use dependentID.
        int dependentID = getDependentId(index);

        // The ratio is checked before the pointer is read, so an index whose size is not a whole
        // multiple of its dependent's fails early.
        int ratio = getRatioOfVitalData(index);
        if (ratio <= 0) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "getRatioOfVitalDataNum error: ", Integer.valueOf(index));
            return -1;
        }

        String bitlayoutKey = String.format(Locale.US, "index_%d_data_pointer_bit_layout", Long.valueOf(dependentID));
        String bitlayoutString = memoryMap.getString(bitlayoutKey);
        if (null == bitlayoutString) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data pointer bit layout error: ", bitlayoutKey);
            return -1;
        }

        // A layout of n characters spans n/8 bytes.
        int bytesLayout = bitlayoutString.length() / 8;

        String byteOffsetKey = String.format(Locale.US, "index_%d_data_pointer_byte_offset_in_read", Long.valueOf(dependentID));
        int address = getStringAsInt(memoryMap, byteOffsetKey, -1);
        if (0 > address) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address error: ", byteOffsetKey);
            return -1;
        }

        // '1' marks the data pointer bits in the layout
        int mask = createBitMask(bitlayoutString, (byte) '1');

        // Reads the pointer field with the global byte order.
        int dataPointer = readUnsignedValue(data, bytesLayout, address);

        if (0 > dataPointer) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dataPointer error: ", Integer.valueOf(address));
            return dataPointer;
        }

        // The masked bits are used without shifting, so set bits above the lowest positions count
        // at their full place value. A missing correction reads as -1, which is added just like a
        // configured -1.
        int latestPosition = (dataPointer & mask) + getStringAsInt(memoryMap,
                String.format(Locale.US, "index_%d_data_pointer_latest_pos_correction", Long.valueOf(dependentID)), -1);

        // A negative position is kept only when the record area is full, because the pointer has
        // then wrapped. The full flag is read with index, not dependentID.
        if (0 > latestPosition && !isRecordDataFull(index, data).booleanValue()) {
            return -1;
        }

        String maxKey = String.format(Locale.US, "index_%d_data_pointer_max", Long.valueOf(dependentID));
        int maxDataPointer = getStringAsInt(memoryMap, maxKey, -1);
        if (0 > maxDataPointer) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data pointer max error: ", maxKey);
            return -1;
        }
        String minKey = String.format(Locale.US, "index_%d_data_pointer_min", Long.valueOf(dependentID));
        int minDataPointer = getStringAsInt(memoryMap, minKey, -1);
        if (0 > minDataPointer) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data pointer min error: ", minKey);
            return -1;
        }
        // The number of slots in the ring; with min 0 and max 99 this is 100.
        final int dataNum = 1 + (maxDataPointer - minDataPointer);

        //wraps the pointer into the range [min, max].
        while (latestPosition < minDataPointer) {
            // With min 0 and max 99, a position of -1 in a full area wraps to 99, and 100 wraps to
            // 0.
            latestPosition += dataNum;
        }
        while (latestPosition > maxDataPointer) {
            latestPosition -= dataNum;
        }

        latestPosition += 1;

        // The position is made 1-based, scaled, then made 0-based again. With pointer 5,
        // correction -1 and ratio 2: (5 - 1 + 1) * 2 - 1 = 9.
        return latestPosition * ratio - 1;
    }

    /**
     * Converts the vital data of the memory map.
     * @param vitalDataMap vital data map information
     * @param byteData the data
     * @param baseVitalData base data to merge into, or null
     * @return the vital data, null on error
     */
    final Bundle convertVitalData(final Bundle vitalDataMap, final byte[] byteData, final Bundle baseVitalData) {
        // Builds one vital-data record. Without a base it reads the start and end dates and the
        // sequence number; with a base it only refreshes the start date. Both modes then merge the
        // converted measurement indexes. A missing "measurementData" map fails the record.
        if (null == vitalDataMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "vitalDataMap is null.");
            return null;
        }
        Bundle vitalData;
        if (null != baseVitalData) {
            vitalData = (Bundle) baseVitalData.clone();
        } else {
            vitalData = new Bundle();
        }
        int sequenceNo = 0;
        // data without a date is accepted only when getNoTimeData is set
        boolean dateRequired = vitalDataMap.getInt("getNoTimeData", 0) == 0;
        String startDateString;
        // The first pass over a record needs the full header, while later passes merge more
        // indexes into the same record.
        if (null == baseVitalData) {
            Bundle startDateMap = vitalDataMap.getBundle("startDate");
            if (null == startDateMap) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "startDateMap is null.");
                return null;
            }
            Date startDate = parseDate(startDateMap, byteData);
            Bundle endDateMap = vitalDataMap.getBundle("endDate");
            Date endDate;
            if (null != endDateMap) {
                endDate = parseDate(endDateMap, byteData);
            } else {
                endDate = null;
            }
            // A missing or undecodable end date falls back to the start date, so a valid start
            // date always yields both strings.
            if (null == endDate) {
                endDate = startDate;
            }
            String endDateString;
            if (null != startDate && null != endDate) {
                startDateString = formatDate(startDate);
                endDateString = formatDate(endDate);
            } else {
                // With getNoTimeData set, missing dates are allowed, and the record gets no date
                // keys.
                if (dateRequired) {
                    OGSCLogger.warn(TAG, DebugLog.eLogKind.M, "get startDate/endDate error :", startDate, "/", endDate);
                    return null;
                }
                startDateString = null;
                endDateString = null;
            }
            // The two strings are either both set or both null here, so this only stores the pair.
            if (null != startDateString && null != endDateString) {
                vitalData.putString("startDate", startDateString);
                vitalData.putString("endDate", endDateString);
            } else if (dateRequired) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get date error.");
                return null;
            }
            Bundle sequenceNoMap = vitalDataMap.getBundle("sequenceNo");
            if (null != sequenceNoMap) {
                try {
                    // The sequence number is read unsigned and cast to int. It defaults to 0 when
                    // the map has no "sequenceNo".
                    sequenceNo = (int) readTypedValue(sequenceNoMap, byteData, 3);
                } catch (Exception ex) {
                    OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                    return null;
                }
            }
            vitalData.putInt("sequenceNo", sequenceNo);
        } else {
            // With a base, the start date is read from the data only when this map defines one.
            Bundle startDateMap = vitalDataMap.getBundle("startDate");
            if (null != startDateMap) {
                Date startDate = parseDate(startDateMap, byteData);
                if (null == startDate) {
                    if (dateRequired) {
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get startDate error.");
                        return null;
                    }
                    startDateString = null;
                } else {
                    startDateString = formatDate(startDate);
                }
            } else {
                // Otherwise the base record's start date is reused for this pass's metadata.
                startDateString = baseVitalData.getString("startDate");
            }
            if (null == startDateString && dateRequired) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "startDateString is null.");
                return null;
            }
        }
        Bundle measurementDataMap = vitalDataMap.getBundle("measurementData");
        if (null != measurementDataMap) {
            // The base record also serves as the base for the index merge, so indexes from earlier
            // passes survive.
            Bundle indexesData = convertIndexes(measurementDataMap, byteData, startDateString, baseVitalData);
            if (null == indexesData) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "indexesData is null.");
                return null;
            }
            // indexesData already starts from a clone of the base, so putAll adds the new indexes
            // without losing the old ones.
            vitalData.putAll(indexesData);
            return vitalData;
        }
        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "measurementData is null.");
        return null;
    }

    /**
     * Converts the device settings of all users ("user0", "user1", ...).
     * @param byteData the data
     * @return settings keyed by user number
     */
    protected final Bundle convertUserData(final byte[] byteData) {
        // Decodes the settings of "user0", "user1" and so on, and stores each under its number as
        // text. Probing stops at the first missing user. Empty or null data gives an empty result.
        Bundle result = new Bundle();
        if (null == byteData || 0 == byteData.length) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "byteData is null.");
            return result;
        }
        for (int i = 0; ; i++) {
            String userIndex = String.valueOf(i);
            // User numbers must be contiguous from 0; a gap hides every user after it.
            Bundle userMap = userDataBundle.getBundle(String.format(Locale.US, "user%s", userIndex));
            if (null == userMap) {
                return result;
            }
            Bundle settingInfo = convertSettingInfo(userMap, byteData);
            // A user whose settings fail to decode is left out rather than failing the whole call.
            if (null != settingInfo) {
                result.putBundle(userIndex, settingInfo);
            }
        }
    }

    /**
     * Writes the device settings into the index data.
     * @param byteData index data, updated only on success
     * @param deviceSettings settings keyed by user number
     * @return error information
     */
    protected final ErrorInfo setDeviceSettings(final byte[] byteData, final Bundle deviceSettings) {
        // Encodes the given settings, keyed by user number then setting key, into a copy of the
        // index data, using userSettingBundle. The layout size is checked first. Users and
        // settings without a matching map are skipped, any write failure returns at once, and
        // byteData is overwritten only when every write succeeds.
        ErrorInfo errorInfo = OGSCErrorCode.makeError(0);
        if (null == byteData) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "byteData is null.");
            return OGSCErrorCode.makeError(2);
        }
        int length = byteData.length;
        final byte[] copyData = new byte[length];
        // Working on a copy keeps the caller's data unchanged whenever any setting fails.
        System.arraycopy(byteData, 0, copyData, 0, byteData.length);

        Bundle memoryMap = getMemoryMap();
        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
            return OGSCErrorCode.makeError(15);
        }
        // The number of setting blocks is also the number of the last block, whose size and offset
        // close off the data.
        int blockNum = getStringAsInt(memoryMap, "index_setting_info_num_of_blocks", -1);
        if (0 > blockNum) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "blockNum error.");
            return OGSCErrorCode.makeError(15);
        }
        int unsendSize = getStringAsInt(memoryMap, "index_setting_pointer_unsend_size", -1);
        if (0 > unsendSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "indexSize error.");
            return OGSCErrorCode.makeError(15);
        }
        int blockSize = getStringAsInt(memoryMap,
                String.format(Locale.US, "index_setting_info_block_%d_size", Long.valueOf(blockNum)), -1);
        if (0 > blockSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "blockSize error.");
            return OGSCErrorCode.makeError(15);
        }
        int blockAddressOffset = getStringAsInt(memoryMap,
                String.format(Locale.US, "index_setting_info_block_%d_address_offset", Long.valueOf(blockNum)), -1);
        if (0 > blockAddressOffset) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "blockAddressOffset error.");
            return OGSCErrorCode.makeError(15);
        }
        int wordSize = getStringAsInt(memoryMap, "word_size_in_bytes", -1);
        if (0 >= wordSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "wordSize error.");
            return OGSCErrorCode.makeError(15);
        }
        // The data must end exactly at the last block. For example, a 16-byte unsend area, a last
        // block at word 40 with 2-byte words and a block size of 20 gives 16 + 20 + 80 = 116
        // bytes.
        if (unsendSize + (blockSize + blockAddressOffset * wordSize) != length) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "indexSize error.");
            return OGSCErrorCode.makeError(15);
        }

        // The keys match the result keys of convertUserData, such as "0" and "1".
        for (String userKey : deviceSettings.keySet()) {
            Bundle userSetting = deviceSettings.getBundle(userKey);
            if (null == userSetting) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get deviceSetting error: ", userKey);
                return OGSCErrorCode.makeError(12);
            }
            // Users with no setting map are skipped silently.
            Bundle userMap = userSettingBundle.getBundle(String.format(Locale.US, "user%s", userKey));
            if (null == userMap) {
                continue;
            }
            for (String settingKey : userSetting.keySet()) {
                Bundle settingInfo = userSetting.getBundle(settingKey);
                if (null == settingInfo) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get settingInfo error: ", settingKey);
                    return OGSCErrorCode.makeError(12);
                }
                // Lower case is tried first to match the keys convertSettingInfo writes; upper
                // case is the fallback for maps keyed the other way.
                Bundle settingMap = userMap.getBundle(settingKey.toLowerCase());
                if (null == settingMap) {
                    settingMap = userMap.getBundle(settingKey.toUpperCase());
                }
                if (null == settingMap) {
                    continue;
                }
                Bundle valueMap = settingMap.getBundle("value");
                if (null == valueMap) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get valueMap error: ", settingKey);
                    return OGSCErrorCode.makeError(12);
                }
                // The type tells how "data" was written: 0 for decimal, anything else for hex,
                // mirroring convertSettingInfo.
                int type = settingMap.getInt("type", 0);
                String dataString = settingInfo.getString("data");
                if (null == dataString) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "get settingInfo map error: ", settingKey);
                    return OGSCErrorCode.makeError(12);
                }
                long mantissa;
                int exponent;
                // Decimal text is split into mantissa and exponent by
                // DataConvert.stringToSFloat16.
                if (0 == type) {
                    try {
                        DataConvert.SFloat sFloat = DataConvert.stringToSFloat16(dataString);
                        mantissa = sFloat.mantissa;
                        exponent = sFloat.exponent;
                    } catch (NullPointerException | FormatException ex) {
                        OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                        return OGSCErrorCode.makeError(13);
                    }
                } else {
                    try {
                        // Hex text is taken as a whole number with exponent 0.
                        mantissa = Long.parseLong(dataString, 16);
                        exponent = 0;
                    } catch (NumberFormatException ex) {
                        OGSCLogger.errorException(TAG, DebugLog.eLogKind.M, ex, new Object[]{ex.getMessage()});
                        return OGSCErrorCode.makeError(12);
                    }
                }
                if (1 == this.formatVersion) {
                    // The version 1 convert table is looked up by the original data text, not by
                    // the parsed mantissa.
                    Bundle convertMap = settingMap.getBundle("convert");
                    if (null != convertMap) {
                        String convertedString = convertMap.getString(dataString);
                        if (null != convertedString) {
                            try {
                                mantissa = Long.parseLong(convertedString);
                            } catch (NumberFormatException ex) {
                                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "convertMap error: ", settingKey);
                                return OGSCErrorCode.makeError(12);
                            }
                        }
                    }
                }
                // The same date markers as on the read side: dataType 10 in version 1, valueType 1
                // otherwise.
                boolean isDate = (1 == this.formatVersion)
                        ? settingMap.getInt("dataType", 4) == 10
                        : 1 == settingMap.getInt("valueType", 0);
                if (isDate) {
                    // The mantissa is taken as yyyyMMddHHmmss digits, so a date setting must be
                    // passed as decimal text in that form.
                    Date date = parseDateString(String.valueOf(mantissa));
                    errorInfo = OGSCErrorCode.makeError(0);
                    if (null == date) {
                        errorInfo = OGSCErrorCode.makeError(2);
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "date is null.");
                    } else {
                        Bundle yearMap = valueMap.getBundle("year");
                        if (null != yearMap
                                && !(errorInfo = setValueToMemory(date.getYear() + 1900L, yearMap, copyData)).isSuccess()) {
                            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "yearMap error.");
                        } else {
                            Bundle monthMap = valueMap.getBundle("month");
                            if (null != monthMap
                                    && !(errorInfo = setValueToMemory(date.getMonth() + 1L, monthMap, copyData)).isSuccess()) {
                                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "monthMap error.");
                            } else {
                                Bundle dayMap = valueMap.getBundle("day");
                                if (null != dayMap
                                        && !(errorInfo = setValueToMemory(date.getDate(), dayMap, copyData)).isSuccess()) {
                                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "dayMap error.");
                                } else {
                                    Bundle hourMap = valueMap.getBundle("hour");
                                    if (null != hourMap
                                            && !(errorInfo = setValueToMemory(date.getHours(), hourMap, copyData)).isSuccess()) {
                                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "hourMap error.");
                                    } else {
                                        Bundle minuteMap = valueMap.getBundle("minute");
                                        if (null != minuteMap
                                                && !(errorInfo = setValueToMemory(date.getMinutes(), minuteMap, copyData)).isSuccess()) {
                                            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "minuteMap error.");
                                        } else {
                                            Bundle secondMap = valueMap.getBundle("second");
                                            if (null != secondMap
                                                    && !(errorInfo = setValueToMemory(date.getSeconds(), secondMap, copyData)).isSuccess()) {
                                                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "secondMap error.");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Source unit and exponent come from the caller's setting; target unit and
                    // exponent come from the map.
                    int fromUnit = settingInfo.getInt("unit", 0);
                    int fromExponent = exponent + settingInfo.getInt("exponent", 0);
                    int toUnit;
                    try {
                        toUnit = Integer.parseInt(settingMap.getString("unit", "0000"), 16);
                    } catch (NumberFormatException ex) {
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "convert Hex error: ", settingKey);
                        return OGSCErrorCode.makeError(12);
                    }
                    String exponentKey = "exponent";
                    if (1 == this.formatVersion) {
                        exponentKey = "index";
                    }
                    int toExponent = settingMap.getInt(exponentKey, 0);
                    Long value = mantissa;
                    int exponentDiff = fromExponent - toExponent;
                    // Positive exponent differences scale up before unit conversion, and negative
                    // ones scale down after it, so digits are dropped only once, at the end.
                    // Example: mantissa 125 with from-exponent -1 and to-exponent -2 gives 1250.
                    // With a to-exponent of 0, if convertUnit returns the value unchanged, 125 *
                    // 0.1 truncates to 12.
                    if (exponentDiff > 0) {
                        value = mantissa * (long) Math.pow(10.0, exponentDiff);
                    }
                    Long convertedValue = UnitConverter.convertUnit(value, fromUnit, toUnit);
                    if (null != convertedValue && exponentDiff < 0) {
                        convertedValue = (long) (convertedValue.longValue() * Math.pow(10.0, exponentDiff));
                    }
                    if (null == convertedValue) {
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "convertUnit error: ", settingKey);
                        return OGSCErrorCode.makeError(13);
                    }
                    // The scaled value then goes through setValueToMemory, which applies the map's
                    // calculations, range rules and bit placement.
                    errorInfo = setValueToMemory(convertedValue.longValue(), valueMap, copyData);
                }
                // The first failing setting ends the call, and the remaining settings are not
                // written.
                if (errorInfo.getErrorCode() != 0L) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "set Value error: ", settingKey);
                    return errorInfo;
                }
            }
        }
        // Reached only when every write succeeded.
        System.arraycopy(copyData, 0, byteData, 0, byteData.length);
        return errorInfo;
    }

    /**
     * Clears the unsend numbers of the vital data of the given users.
     * @param byteData index data, updated only on success
     * @param userIds user ids
     * @return error information
     */
    protected final ErrorInfo clearUnsendNumbers(final byte[] byteData, final ArrayList<Integer> userIds) {
        // Resets the unsend counters of every vital-data index that belongs to the given users,
        // dependent indexes included, on a copy of the data. The copy replaces byteData only when
        // every clear succeeds.
        ErrorInfo errorInfo = OGSCErrorCode.makeError(0);
        Bundle memoryMap = getMemoryMap();
        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
            return OGSCErrorCode.makeError(15);
        }
        if (null == byteData) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "byteData is null.");
            return OGSCErrorCode.makeError(2);
        }
        int length = byteData.length;
        final byte[] copyData = new byte[length];
        System.arraycopy(byteData, 0, copyData, 0, byteData.length);

        int blockNum = getStringAsInt(memoryMap, "index_setting_info_num_of_blocks", -1);
        if (0 > blockNum) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address error.");
            return OGSCErrorCode.makeError(15);
        }
        int unsendSize = getStringAsInt(memoryMap, "index_setting_pointer_unsend_size", -1);
        if (0 > unsendSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address error.");
            return OGSCErrorCode.makeError(15);
        }
        // Unlike setDeviceSettings, a missing word size defaults to 2 here.
        int wordSize = getStringAsInt(memoryMap, "word_size_in_bytes", 2);
        int blockSize = getStringAsInt(memoryMap,
                String.format(Locale.US, "index_setting_info_block_%d_size", Long.valueOf(blockNum)), -1);
        if (0 > blockSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "block size error.");
            return OGSCErrorCode.makeError(12);
        }
        int addressOffset = getStringAsInt(memoryMap,
                String.format(Locale.US, "index_setting_info_block_%d_address_offset", Long.valueOf(blockNum)), -1);
        if (0 > addressOffset) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address offset error.");
            return OGSCErrorCode.makeError(12);
        }
        // The same total-length check as setDeviceSettings, reported here with code 9.
        if (unsendSize + (blockSize + addressOffset * wordSize) != length) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "read index size error.");
            return OGSCErrorCode.makeError(9);
        }
        if (getStringAsInt(memoryMap, "index_setting_pointer_unsend_size", -1) < 0) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "unsend size error.");
            return OGSCErrorCode.makeError(12);
        }
        // For each user, each of its indexes is handled in turn, and the indexes that depend on it
        // are cleared before the index itself.
        for (Integer userId : userIds) {
            ArrayList<Integer> vitalDataIds = getVitalDataIds(userId.intValue());
            for (Integer vitalDataId : vitalDataIds) {
                int id = vitalDataId;
                // the dependent vital data is cleared first
                for (Integer dependentVitalDataId : getDependentVitalDataIds(id)) {
                    // Indexes that depend on this one keep their own unsend counters, so each must
                    // be reset separately.
                    ErrorInfo dependentErrorInfo = clearUnsendBits(dependentVitalDataId.intValue(), copyData);
                    if (!dependentErrorInfo.isSuccess()) {
                        return dependentErrorInfo;
                    }
                }
                errorInfo = clearUnsendBits(id, copyData);
                if (!errorInfo.isSuccess()) {
                    return errorInfo;
                }
            }
        }
        // Reached only after every clear succeeded.
        System.arraycopy(copyData, 0, byteData, 0, byteData.length);
        return errorInfo;
    }

    /**
     * Obtains the record data full flag.
     * @param index index number.
     * @param data data of information.
     * @return whether it is full (false on invalid information)
     */
    protected final Boolean isRecordDataFull(final int index, final byte[] data) {
        // Returns whether any 'F' bit of the index's data-pointer field is set. Configuration and
        // read errors give false, the same as "not full". Example: layout "F000000011111111" over
        // 0x8005 is full.
        Boolean recordDataFullFlag = false;

        Bundle memoryMap = getMemoryMap();

        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
        } else {
            // The layout keys use index itself, not its dependent.
            String bitLayoutKeyString = String.format(Locale.US, "index_%d_data_pointer_bit_layout", index);

            String bitlayoutString = memoryMap.getString(bitLayoutKeyString, null);
            if (null == bitlayoutString) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, Integer.valueOf(index), "'s data pointer bit layout error.");
            } else {
                int totalValue = 0;

                int bytesLayout = bitlayoutString.length() / 8;

                String byteOffsetKeyString = String.format(Locale.US, "index_%d_data_pointer_byte_offset_in_read", index);

                int address = getStringAsInt(memoryMap, byteOffsetKeyString, -1);
                if (address < 0) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, Integer.valueOf(index), "'s address error.");
                } else {
                    // 'F' marks the full flag bits in the layout
                    int mask = createBitMask(bitlayoutString, (byte) 'F');

                    // The whole field is read, and only the bits marked 'F' are tested.
                    totalValue = readUnsignedValue(data, bytesLayout, address);
                    if (0 > totalValue) {
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, Integer.valueOf(index), "'s dataPointer error.");
                    } else {
                        recordDataFullFlag = (totalValue & mask) != 0;
                    }
                }
            }
        }

        return recordDataFullFlag;
    }

    /**
     * List of vital data IDs which belong to the designated user ID.
     * @param userId designated ID
     * @return vital data ID array
     */
    protected final ArrayList<Integer> getVitalDataIds(final int userId) {
        // Walks "vitalDataIndex1", "vitalDataIndex2" and so on until the first missing key,
        // collecting the numbers whose "userID" equals userId. A key that holds no Bundle is
        // skipped, but the walk goes on.
        ArrayList<Integer> result = new ArrayList<Integer>();

        String keyString = String.format(Locale.US, "vitalDataIndex%d", 1);
        int idx = 1;

        while (vitalDataIndexBundle.containsKey(keyString)) {
            Bundle vitalDataInfoMap = vitalDataIndexBundle.getBundle(keyString);
            if (null != vitalDataInfoMap) {
                int dicUserId = vitalDataInfoMap.getInt("userID", -1);

                // The 0 <= check keeps entries without a user ID, which read as -1, from matching.
                if (0 <= dicUserId && dicUserId == userId) {
                    result.add(Integer.valueOf(idx));
                }
            }
            idx++;
            keyString = String.format(Locale.US, "vitalDataIndex%d", idx);
        }
        return result;
    }

    /**
     * List of vital data IDs which depend on the designated vital data ID.
     * @param index designated vital data ID
     * @return dependent vital data ID array
     */
    protected final ArrayList<Integer> getDependentVitalDataIds(final int index) {
        // Same walk as getVitalDataIds, collecting the numbers whose "dependentID" equals index. A
        // missing dependentID reads as 0 and never matches.
        ArrayList<Integer> result = new ArrayList<Integer>();

        String keyString = String.format(Locale.US, "vitalDataIndex%d", 1);
        int idx = 1;

        while (vitalDataIndexBundle.containsKey(keyString)) {
            Bundle vitalDataInfoMap = vitalDataIndexBundle.getBundle(keyString);
            if (null == vitalDataInfoMap) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "vitalDataIndexConvertFormat is null.");
            } else {
                int dependentID = vitalDataInfoMap.getInt("dependentID", 0);
                // Requiring a positive ID keeps entries without a dependency out of the list.
                if (0 < dependentID && dependentID == index) {
                    result.add(Integer.valueOf(idx));
                }
            }
            idx++;
            keyString = String.format(Locale.US, "vitalDataIndex%d", idx);
        }
        return result;
    }

    /**
     * <BR> inspects sub block check sum.
     * <BR>
     * @param data Inspect data.
     * @return true when inspection is fine.
     */
    protected final boolean verifySubBlockCheckSum(byte[] data) {
        // Treats the whole array as one sub-block for verifySubBlocks.
        return verifySubBlocks(data, 1);
    }

    /**
     * Checks the inspection code for the block.
     * @param byteData Inspect data.
     * @param numberOfBlocks number of blocks.
     * @return It becomes true when inspection is fine.
     */
    protected final boolean verifySubBlocks(final byte[] byteData, final int numberOfBlocks) {
        // Splits the data into equal sub-blocks and checks each one's last byte against a value
        // derived from seedBytes and the second-to-last byte. It returns false at the first
        // mismatch.
        boolean ret = false;

        // The three-byte minimum applies to the whole array, not to each sub-block.
        if ((null == byteData) || (3 > byteData.length) || (0 != byteData.length % numberOfBlocks)) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "illegal argument");
            return false;
        }
        short[] seed = new short[seedBytes.length];
        for (int i = 0; i < seedBytes.length; i++) {
            seed[i] = ((short) (seedBytes[i] & 0xFF));
        }
        int subBlockSize = byteData.length / numberOfBlocks;
        short[] val = new short[subBlockSize];
        for (int checksumArrayIndex = 0; checksumArrayIndex < numberOfBlocks; checksumArrayIndex++) {
            int start = checksumArrayIndex * subBlockSize;
            for (int valIndex = 0; valIndex < subBlockSize; valIndex++) {
                val[valIndex] = (short) (byteData[start + valIndex] & 0xFF);
            }
            //the last byte must equal seed[7..10] XOR the inverted second to last byte.
            final short expected = (short) (seed[7] ^ seed[8] ^ seed[9] ^ seed[10] ^ ~(val[subBlockSize - 2]));
            // Example: if seed bytes 7 to 10 XOR to 0x5A and the second-to-last byte is 0x30, the
            // last byte must be 0x5A ^ 0xCF = 0x95.
            ret = (expected & 0xFF) == (val[subBlockSize - 1] & 0xFF);
            if (!ret) {
                break;
            }
        }

        return ret;
    }

    /**
     * Obtains the ratio of the vital data to its dependent data.
     * @param index vital data index.
     * @return the ratio of the data pointer sizes, 1 when not dependent, -1 on error.
     */
    protected final int getRatioOfVitalData(final int index) {
        // Returns how many records of this index correspond to one record of the index it depends
        // on, using the pointer maximums plus 1. An index that is its own dependent gets 1.
        int dependentID = getDependentId(index);
        // Indexes with a user ID are their own dependent, so they need no memory-map lookup.
        if (dependentID == index) {
            return 1;
        }
        Bundle memoryMap = getMemoryMap();

        if (null == memoryMap) {
            OGSCLogger.warn(TAG, DebugLog.eLogKind.M, "memoryMap is null.");
            return -1;
        }
        // A missing maximum reads as -1, which becomes 0 and is rejected below. Example: dependent
        // maximum 49 gives 50 and own maximum 99 gives 100, so the ratio is 2.
        int dependentBlockSize = getStringAsInt(memoryMap,
                String.format(Locale.US, "index_%d_data_pointer_max", Long.valueOf(dependentID)), -1) + 1;

        int blockSize = getStringAsInt(memoryMap,
                String.format(Locale.US, "index_%d_data_pointer_max", Long.valueOf(index)), -1) + 1;

        // Only whole multiples are accepted; 100 over 30 is refused.
        if (0 >= dependentBlockSize || 0 >= blockSize || 0 != blockSize % dependentBlockSize) {

            OGSCLogger.warn(TAG, DebugLog.eLogKind.M, "block size is illegal(", Integer.valueOf(dependentBlockSize), ", ",
                    Integer.valueOf(blockSize), ")");

            return -1;
        }
        return blockSize / dependentBlockSize;
    }

    /**
     * returns the sequence number (0 origin)
     * @param index index of the sequence number
     * @param data input data
     * @return Sequence number(0 origin), -1 on error
     */
    protected final int getSequenceNumber(final int index, final byte[] data) {
        // Extracts the bits marked '1' in the sequence-number layout and shifts them down to bit
        // 0. A missing layout or offset gives -1.
        int recoveredNumber = -1;

        Bundle memoryMap = getMemoryMap();

        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
            return recoveredNumber;
        }

        String bitlayoutKey = String.format(Locale.US, "index_%d_sequence_number_bit_layout", index);

        String bitlayout = memoryMap.getString(bitlayoutKey, null);
        if (null == bitlayout) {
            return recoveredNumber;
        }
        int bytesLayout = bitlayout.length() / 8;
        String byteOffsetKey = String.format(Locale.US, "index_%d_sequence_number_byte_offset_in_read", index);
        int address = getStringAsInt(memoryMap, byteOffsetKey, -1);
        if (address < 0) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address error.");
        } else {
            // '1' marks the sequence number bits in the layout
            int mask = createBitMask(bitlayout, (byte) '1');
            int count = readUnsignedValue(data, bytesLayout, address);
            if (count == -1) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "sequenceNo error.");
                return count;
            }
            // Example: layout "0000000011110000" gives mask 0xF0; 0x0035 masked is 0x30, and four
            // shifts make it 3.
            recoveredNumber = count & mask;
            int ii = 0;
            int length = bitlayout.length();
            //shifts out the 0 bits below the lowest bit of the mask.
            while (ii < length) {
                if (((mask >> ii) & 0x0001) == 1) {
                    break;
                }
                recoveredNumber = recoveredNumber >> 1;
                // Clearing the sign bit after each shift makes a 32-character layout with its top
                // bit set shift like an unsigned value.
                recoveredNumber = recoveredNumber & 0x7FFFFFFF;
                ii += 1;
            }
        }

        return recoveredNumber;
    }

    /**
     * <BR> getDependentId.
     * <BR>
     * @param index vital data index
     * @return the index itself when it has a user ID, else its dependent ID, -1 on error
     */
    final int getDependentId(final int index) {
        // Returns index for entries that have a user ID. Otherwise it returns the entry's
        // "dependentID", which reads -1 when absent, or -1 when there is no entry at all.
        int dependentID = index;

        if (!hasUserId(index)) {

            String aIndexBundleKey = String.format(Locale.US, "vitalDataIndex%d", index);

            Bundle convertedMap = vitalDataIndexBundle.getBundle(aIndexBundleKey);
            if (null == convertedMap) {
                return -1;
            }
            dependentID = convertedMap.getInt("dependentID", -1);
        }

        return dependentID;
    }

    /**
     * hasUserId returns true when the vital data has a user id
     * @param index index information
     * @return true when it has user Id
     */
    final boolean hasUserId(final int index) {
        // Any "userID" other than -1 counts as present, and a missing entry counts as absent.
        boolean ret = false;
        String keyString = String.format(Locale.US, "vitalDataIndex%d", index);

        Bundle dic = vitalDataIndexBundle.getBundle(keyString);
        if (null != dic) {
            int userID = dic.getInt("userID", -1);
            ret = -1 != userID;
        }
        return ret;
    }

    /**
     * sets up the memory map.
     *
     * @param value the memory map
     * @return false when the value is null or empty
     */
    protected final boolean setMemoryMap(final Bundle value) {
        // Stores the outer Bundle as given. A non-empty Bundle without a "memory_map" child is
        // accepted, but getMemoryMap then returns null.
        if (null == value || value.isEmpty()) {
            return false;
        }
        memoryMap = value;

        return true;
    }

    /**
     * <BR> getUnsendNum.
     * <BR>
     * @param index vital data index
     * @param data index data
     * @return the number of unsent records, -1 on error
     */
    protected final int getUnsendNum(final int index, final byte[] data) {
        // Returns the masked unsend count of the dependent index multiplied by the size ratio.
        // Example: mask 0x00FF over 0x8003 gives 3, and ratio 2 gives 6.
        Bundle memoryMap = getMemoryMap();
        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
            return -1;
        }

        final int dependentID = getDependentId(index);
        final int ratio = getRatioOfVitalData(index);
        if (0 >= ratio) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "ratio error.");
            return -1;
        }

        String bitlayoutKey = String.format(Locale.US, "index_%d_num_of_unsend_bit_layout", Long.valueOf(dependentID));
        String bitlayoutString = memoryMap.getString(bitlayoutKey);
        if (null == bitlayoutString) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data pointer bit layout error.");
            return -1;
        }

        final int bytesLayout = bitlayoutString.length() / 8;
        int address = getStringAsInt(memoryMap,
                String.format(Locale.US, "index_%d_num_of_unsend_byte_offset_in_read", Long.valueOf(dependentID)), -1);
        if (0 > address) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address error.");
            return -1;
        }

        // '1' marks the unsend number bits in the layout
        int mask = createBitMask(bitlayoutString, (byte) '1');

        int unsendNum = readUnsignedValue(data, bytesLayout, address);
        if (0 > unsendNum) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "unsendNum error.");
            return unsendNum;
        }
        // The mask is applied without shifting, so the count bits must be the low bits of the
        // field to give their plain value.
        return (unsendNum & mask) * ratio;
    }

    /**
     * <BR> applyIndexSettings checks the read index data.
     * <BR>
     * @param data index data
     * @return error information
     */
    protected final ErrorInfo applyIndexSettings(final byte[] data) {
        // Checks read index data. It confirms the total length, counts parity mismatches in every
        // data pointer and unsend counter, and dumps the unsend area when mismatches exist. It
        // then verifies the checksum and check byte of setting blocks 1 to blockNum-1. A bad
        // checksum fails at once; a bad check byte is reported after all blocks pass.
        ErrorInfo errorInfo = OGSCErrorCode.makeError(0);

        Bundle memoryMap = getMemoryMap();

        if (null == memoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memory map is null.");
            return OGSCErrorCode.makeError(15);
        }

        final int blockNum = getStringAsInt(memoryMap, "index_setting_info_num_of_blocks", -1);
        if (0 > blockNum) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "block num error.");
            return OGSCErrorCode.makeError(12);
        }
        final int unsendAreaSize = getStringAsInt(memoryMap, "index_setting_pointer_unsend_size", -1);
        if (0 > unsendAreaSize) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "pointer unsend size error.");
            return OGSCErrorCode.makeError(12);
        }
        final int wordSize = getStringAsInt(memoryMap, "word_size_in_bytes", 2);
        String commonDataKeyString = String.format(Locale.US, "index_setting_info_block_%d_size", Long.valueOf(blockNum));
        int settingInfoBlockSize = getStringAsInt(memoryMap, commonDataKeyString, -1);
        if (settingInfoBlockSize < 0) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "block size error.");
            return OGSCErrorCode.makeError(12);
        }
        String commonDataAddressKeyString = String.format(Locale.US, "index_setting_info_block_%d_address_offset", Long.valueOf(blockNum));
        int commonDataAddressOffset = getStringAsInt(memoryMap, commonDataAddressKeyString, -1);
        if (commonDataAddressOffset < 0) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address offset error.");
            return OGSCErrorCode.makeError(12);
        }
        // The same total-length rule as setDeviceSettings: unsend area, plus the last block's
        // offset in words, plus its size.
        int internalIndexSize = unsendAreaSize + (settingInfoBlockSize + commonDataAddressOffset * wordSize);
        if (internalIndexSize != data.length) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "read index size error: indexSize", " != ", Integer.valueOf(data.length));
            return OGSCErrorCode.makeError(9);
        }
        final int unsendSize = getStringAsInt(memoryMap, "index_setting_pointer_unsend_size", -1);
        if (unsendSize < 0) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "unsendSize error.");
            return OGSCErrorCode.makeError(12);
        }

        final byte[] copyData = new byte[data.length];
        System.arraycopy(data, 0, copyData, 0, data.length);
        ArrayList<Integer> ignoreCheckSumBlocksArray = settings.getIntegerArrayList("ignoreCheckSumBlocks");

        // Parity checks only read this copy.
        byte[] parityData = data.clone();

        //parity check of the data pointers
        Bundle parityMemoryMap = getMemoryMap();
        if (null == parityMemoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
        } else {
            // The index count comes from the data-pointer offsets, so numbering must be contiguous
            // from 1.
            int indexCount = countFormatEntries("index_%d_data_pointer_byte_offset_in_read");
            for (int index = 1; index <= indexCount; index++) {
                String bitLayoutKeyString = String.format(Locale.US, "index_%d_data_pointer_bit_layout", Long.valueOf(index));
                String bitLayoutString = parityMemoryMap.getString(bitLayoutKeyString);
                if (null == bitLayoutString) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data pointer bit layout error: ", bitLayoutKeyString);
                } else {
                    String byteOffsetKeyString = String.format(Locale.US, "index_%d_data_pointer_byte_offset_in_read", Long.valueOf(index));
                    int byteOffset = getStringAsInt(parityMemoryMap, byteOffsetKeyString, -1);
                    if (byteOffset < 0) {
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address error: ", byteOffsetKeyString);
                    } else {
                        // Parity errors are counted only in the field and never fail this method.
                        checkParity(bitLayoutString, byteOffset, parityData);
                    }
                }
            }
        }

        //parity check of the unsend numbers
        parityMemoryMap = getMemoryMap();
        if (null == parityMemoryMap) {
            OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
        } else {
            int indexCount = countFormatEntries("index_%d_num_of_unsend_byte_offset_in_read");
            for (int index = 1; index <= indexCount; index++) {
                String bitLayoutKeyString = String.format(Locale.US, "index_%d_num_of_unsend_bit_layout", Long.valueOf(index));
                String bitLayoutString = parityMemoryMap.getString(bitLayoutKeyString);
                if (null == bitLayoutString) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "data pointer bit layout error: ", bitLayoutKeyString);
                } else {
                    String byteOffsetKeyString = String.format(Locale.US, "index_%d_num_of_unsend_byte_offset_in_read", Long.valueOf(index));
                    int byteOffset = getStringAsInt(parityMemoryMap, byteOffsetKeyString, -1);
                    if (byteOffset < 0) {
                        OGSCLogger.error(TAG, DebugLog.eLogKind.M, "address error: ", byteOffsetKeyString);
                    } else {
                        // The unsend counters follow the same parity rule as the data pointers.
                        checkParity(bitLayoutString, byteOffset, parityData);
                    }
                }
            }
        }

        //keeps the unsend area as hex when a parity error occurred
        if (parityErrorCount > 0) {
            // The counter holds totals from earlier calls too, so one old mismatch keeps dumping
            // the area.
            Bundle dumpMemoryMap = getMemoryMap();
            if (dumpMemoryMap == null) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "memorymap error.");
            } else {
                int readIndexSize = getStringAsInt(dumpMemoryMap, "index_setting_pointer_unsend_size", -1);
                if (-1 == readIndexSize) {
                    OGSCLogger.error(TAG, DebugLog.eLogKind.M, "read index block size error.");
                } else {

                    byte[] unsendBytes = new byte[readIndexSize];
                    // The unsend area is the first readIndexSize bytes of the data.
                    System.arraycopy(parityData, 0, unsendBytes, 0, readIndexSize);

                    unsendHexStr = DataConvert.byteToHexString(unsendBytes);
                }
            }
        }

        boolean invalidFlag = false;

        // check-sum check of each setting block
        for (int blockIndex = 1; blockIndex < blockNum; blockIndex++) {
            // Blocks 1 to blockNum-1 are checked; block blockNum, which closes off the data
            // length, is not.
            String blockAddrKeyString = String.format(Locale.US, "index_setting_info_block_%d_address_offset", Long.valueOf(blockIndex));
            int addressOffset = getStringAsInt(memoryMap, blockAddrKeyString, -1);

            if (addressOffset < 0) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "addressOffset error.");
                return OGSCErrorCode.makeError(12);
            }
            // Setting blocks follow the unsend area, with offsets counted in words.
            int settingInfoAddress = unsendSize + addressOffset * wordSize;
            String sizeKeyString = String.format(Locale.US, "index_setting_info_block_%d_size", Long.valueOf(blockIndex));
            int settingInfoSize = getStringAsInt(memoryMap, sizeKeyString, -1);
            if (settingInfoSize < 0) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "size error.");
                return OGSCErrorCode.makeError(12);
            }
            byte[] byteData = new byte[settingInfoSize];
            System.arraycopy(copyData, settingInfoAddress, byteData, 0, settingInfoSize);
            // The int is boxed to an Integer, so contains compares by value.
            final boolean contained = (ignoreCheckSumBlocksArray != null) && ignoreCheckSumBlocksArray.contains(blockIndex);

            // an ignorable block starting with FF FF is skipped
            if (contained
                    && 0xFF == (byteData[0] & 0xFF)
                    && 0xFF == (byteData[1] & 0xFF)) {
                // Only a block in the ignore list whose first two bytes are 0xFF is skipped.
                // Listed blocks holding other data are still checked.
                continue;
            }
            // A checksum failure ends the check at once with code 10.
            if (!verifyBlockChecksums(byteData, 1)) {
                OGSCLogger.error(TAG, DebugLog.eLogKind.M, "check sum error.");
                return OGSCErrorCode.makeError(10);
            }
            // A check-byte failure is only remembered, so later blocks still get their checksum
            // test.
            if (!verifySubBlocks(byteData, 1)) {
                invalidFlag = true;
            }
        }

        if (invalidFlag) {
            // Code 17 is reported only when every block passed its checksum but at least one
            // failed its check byte.
            errorInfo = OGSCErrorCode.makeError(17);
        }

        return errorInfo;
    }
}
