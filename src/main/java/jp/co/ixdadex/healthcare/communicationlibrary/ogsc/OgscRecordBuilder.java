/*
 * Collects OGSC session values in mutable package-private fields and turns them into one BQRecord
 * through toBQRecord. Callers set the fields first and then call toBQRecord. Each value it writes
 * is also logged at info level, and the formatted error code is stored back into errorCodeText.
 * Entries left in extraBundle become a list of key/value records under "param", and the
 * MonitorErrors counters become a nested "monitor" record.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCEquipmentParameterSet1;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCEquipmentParameterSet2;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.matSystem.BQRecord;

/**
 * BQRecordファクトリ
 */
class OgscRecordBuilder {
    private static final String TAG = "g";

    /**
     * Holds the parity and checksum counters with their raw strings. toBQRecord copies all four
     * into the nested "monitor" record, turning the checksum list into a String array.
     */
    static final class MonitorErrors {

        long parityError = 0;
        String parityErrorBinary = "";
        long checkSumError = 0;
        ArrayList<String> checkSumErrorBinary = new ArrayList<String>();
    }

    /**
     *   ogsc.verison .
     */
    String   version = "007_002_00004";
    /**
     *   ogsc.param1 .
     */
    OGSCEquipmentParameterSet1 equipmentParameterSet1 = null;
    /**
     *   ogsc.param2 .
     */
    OGSCEquipmentParameterSet2 equipmentParameterSet2 = null;
    /**
     *   ogsc.deviceName .
     */
    String   deviceName = "";
    /**
     *   ogsc.cancel .
     */
    boolean   cancel = false;
    /**
     *   ogsc.errorCode .
     */
    long  errorCode = 0;
    /**
     *   ogsc.errorCode の文字列表現 .
     */
    String errorCodeText = "";
    /**
     *   ogsc.monitor .
     */
    MonitorErrors   monitorErrors = new MonitorErrors();
    /**
     *   ogsc.transferMode .
     */
    String   transferMode = "";

    /**
     * Optional extra entries. When this is null, or is empty after toBQRecord removes its two
     * keys, no "param" field is written.
     */
    Bundle extraBundle = null;


    /**
     * Resultを返す.
     * @return 実行結果
     */
    final BQRecord toBQRecord() {

        BQRecord record = new BQRecord();
        Bundle bundle = new Bundle();

        // Copying into a new Bundle leaves extraBundle itself unchanged while the two keys are
        // removed from the copy.
        if (null != extraBundle) {
            bundle.putAll(extraBundle);
            bundle.remove("ogscEquipmentDefinitionInfo");
            bundle.remove("ogscGACustomDimensionInfo");
        }
        if (bundle.size() > 0){
            ArrayList<?> params = DataConvert.convertBundleToBQRecordList(bundle, "key", "value");
            // toArray with a typed array throws ArrayStoreException if any converted element is
            // not a BQRecord.
            BQRecord[] recordList = Arrays.asList(params.toArray()).toArray(new BQRecord[params.size()]);
            record.putField(recordList, "param");
        }

        record.putField(version, "version");
        OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.version is ", version, ".");
        if (null != equipmentParameterSet1) {
            // Enum values are stored as their ordinal, so reordering constants in the
            // parameter-set enums changes the numbers written. A null set omits the field.
            record.putField(equipmentParameterSet1.ordinal(), "param1");
            OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.param1 is ", equipmentParameterSet1.ordinal(), ".");
        }

        if (null != equipmentParameterSet2) {
            record.putField(equipmentParameterSet2.ordinal(), "param2");
            OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.param2 is ", equipmentParameterSet2.ordinal(), ".");
        }

        record.putField(deviceName, "deviceName");
        OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.deviceName is ", deviceName, ".");

        record.putField(cancel, "cancel");
        OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.cancel is ", cancel, ".");

        // Formats the code as zero-padded, 16-digit lowercase hex with a 0x prefix: 255 gives
        // "0x00000000000000ff", and -1 gives "0xffffffffffffffff" because %x formats a negative
        // long as its two's-complement bits. The result also overwrites errorCodeText.
        errorCodeText = String.format("0x%016x", errorCode);
        record.putField(errorCodeText, "errorCode");
        OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.errorCode is ", errorCodeText, ".");

        BQRecord monitor = new BQRecord();
        monitor.putField(monitorErrors.parityError, "parityError");
        OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.monitor.parityError is ", monitorErrors.parityError, ".");
        monitor.putField(monitorErrors.parityErrorBinary, "parityErrorBinary");
        monitor.putField(monitorErrors.checkSumError, "checkSumError");
        OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.monitor.checkSumError is ", monitorErrors.checkSumError, ".");
        monitor.putField(monitorErrors.checkSumErrorBinary.toArray(new String[monitorErrors.checkSumErrorBinary.size()]), "checkSumErrorBinary");
        record.putField(monitor, "monitor");

        record.putField(transferMode, "transferMode");
        OGSCLogger.logInfo(TAG, DebugLog.eLogKind.M, "ogsc.transferMode is ", transferMode, ".");

        return record;
    }
}
