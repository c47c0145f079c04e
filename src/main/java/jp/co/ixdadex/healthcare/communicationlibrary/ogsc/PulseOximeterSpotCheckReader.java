/*
 * Drives one read session against a pulse oximeter over BLE through a small state machine: every
 * change of the state holder is observed by update(), which sends the GATT read, notification
 * setting or Record Access Control Point command for the new state, while handleEvent() consumes
 * the event that onCharacteristicResult() posts for a characteristic result and picks the next
 * state. detectServiceType() first chooses the standard or the custom service, and convertUuid()
 * then maps every standard UUID onto that choice. beginSession() resets the per-session fields and
 * starts with the features read. The features decide between waiting for one live measurement and
 * a count, report and delete pass over stored records. handleSpotCheckData() turns each accepted
 * measurement into a Bundle posted as GET_VITAL_DATA_OK, and the session ends with
 * GET_VITAL_DATA_COMPLETED_OK or an error.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEService;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OCLEquipmentData;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer.PulseOximeterFeaturesAnalyzer;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer.PulseOximeterSpotCheckMeasurementAnalyzer;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * Pulse Oximeter SpotCheckReader.
 */
public final class PulseOximeterSpotCheckReader extends BaseReadingSession {
    // Constants
    private static final String standardServiceUuid =
            BLEUuids.Service.PULSE_OXIMETER.toString();
    private static final String standardRacpUuid =
            BLEUuids.Characteristic.RECORD_ACCESS_CONTROL_POINT.toString();
    private static final String standardSpotCheckUuid =
            BLEUuids.Characteristic.PLX_SPOT_CHECK_MEASUREMENT.toString();
    private static final String standardFeaturesUuid =
            BLEUuids.Characteristic.PLX_FEATURES.toString();
    /**
     * Custom counterparts of the four standard UUIDs above; convertUuid() swaps each pair in
     * either direction, so a new characteristic needs both constants and a branch there.
     */
    private static final String customServiceUuid =
            BLEUuids.Service.IXDADEX_CUSTOM_PULSE_OXIMETER.toString();
    private static final String customRacpUuid =
            BLEUuids.Characteristic.IXDADEX_CUSTOM_RECORD_ACCESS_CONTROL_POINT.toString();
    private static final String customSpotCheckUuid =
            BLEUuids.Characteristic.IXDADEX_CUSTOM_PLX_SPOT_CHECK_MEASUREMENT.toString();
    private static final String customFeaturesUuid =
            BLEUuids.Characteristic.IXDADEX_CUSTOM_PLX_FEATURES.toString();

    /**
     * Current step of the session; every set() reaches update() through the observer added in the
     * constructor, and update() performs the entry action of the new value.
     */
    private StateHolder<ReadState> state = new StateHolder<ReadState>(ReadState.NONE);
    /**
     * 0 selects the standard service and 1 the custom one; set by detectServiceType() from the
     * index of the first service the device exposes.
     */
    private int serviceType                               = 0;
    /**
     * Parsed features, set in READING_PLX_FEATURES and cleared by reset(). Its support bits gate
     * and mask every optional field, and handleSpotCheckData() rejects all data while it is null.
     */
    private PulseOximeterFeaturesAnalyzer features        = null;
    /**
     * Count taken from the number-of-stored-records reply; stays 0 when that reply is malformed.
     */
    private int storedRecordCount                         = 0;
    /**
     * Raw bytes of each distinct stored record of this session, used both to drop repeats and as
     * the received count compared with storedRecordCount. Created by beginSession(), so stored
     * data is only handled after that has run.
     */
    private ArrayList<byte[]> receivedRecords             = null;
    /**
     * Set once a report ends with at least storedRecordCount records; lets a later live
     * measurement move the session on to deletion.
     */
    private boolean allRecordsReceived                    = false;
    /**
     * At most one live measurement is posted per session; this flag also decides whether the
     * session still waits for one.
     */
    private boolean hasRealtimeRecord                     = false;
    /**
     * Report attempts repeated in this session; compared against maxRetries and read by
     * isRetrying().
     */
    private int retryCount                                = 0;

    /**
     * Constructor to create PulseOximeterSpotCheckReader class instance
     *
     * @param device  OHQDevice class instance
     */
    protected PulseOximeterSpotCheckReader(OHQDevice device) {
        super(device);
        // Registering as observer makes every state.set() call update(), which is where the BLE
        // requests for a new state are sent.
        state.addObserver(this);
    }

    /**
     * When the UUID of Characteristic is set, convert to UUID that corresponds to each service type.
     *
     * @param uuid UUID to convert
     * @return Converted UUID of Characteristic
     */
    private String convertUuid(final String uuid) {
        // Matches case-insensitively against the four pairs; e.g. with serviceType 1 the standard
        // spot-check UUID comes back as the custom one, and with serviceType 0 a custom UUID comes
        // back as standard. Any UUID outside the pairs is returned unchanged.
        String retUuid = uuid;
        if (serviceType == 1) {
            if (uuid.compareToIgnoreCase(standardServiceUuid) == 0) {
                retUuid = customServiceUuid;
            } else if (uuid.compareToIgnoreCase(standardFeaturesUuid) == 0) {
                retUuid = customFeaturesUuid;
            } else if (uuid.compareToIgnoreCase(standardSpotCheckUuid) == 0) {
                retUuid = customSpotCheckUuid;
            } else if (uuid.compareToIgnoreCase(standardRacpUuid) == 0) {
                retUuid = customRacpUuid;
            }
        } else {
            if (uuid.compareToIgnoreCase(customServiceUuid) == 0) {
                retUuid = standardServiceUuid;
            } else if (uuid.compareToIgnoreCase(customFeaturesUuid) == 0) {
                retUuid = standardFeaturesUuid;
            } else if (uuid.compareToIgnoreCase(customSpotCheckUuid) == 0) {
                retUuid = standardSpotCheckUuid;
            } else if (uuid.compareToIgnoreCase(customRacpUuid) == 0) {
                retUuid = standardRacpUuid;
            }
        }
        return retUuid;
    }

    /**
     * Get measurement data from Bundle and create Bundle Data to send notification.
     *
     * @param data Notified data
     * @return ErrorInfo(Error/Success)
     */
    private ErrorInfo handleSpotCheckData(final Bundle data) {
        // Success is returned not only for a posted record but also when a record is dropped as a
        // repeat or for lacking a usable time stamp, so callers treat those as normal progress.
        ErrorInfo ei = OGSCErrorCode.makeError(0);

        byte[] byteData = null;
        if (data != null) {
            byteData = data.getByteArray("data");
        }
        PulseOximeterSpotCheckMeasurementAnalyzer spotCheck = PulseOximeterSpotCheckMeasurementAnalyzer.analyze(byteData);
        // Code 1 is returned when the bytes do not parse or the features were never read.
        if (spotCheck == null || features == null) {
            ei = OGSCErrorCode.makeError(1);
            OGSCLogger.error("", DebugLog.eLogKind.M, ei);
        } else {
            Bundle equipmentData = new Bundle();
            equipmentData.putInt("sequenceNo", 0);
            // Measurement status is only reported when the record carries it and the features
            // declare support; only records that pass this branch are checked for repeats and
            // counted in receivedRecords.
            if (spotCheck.mFlags.mMeasurementStatusBit == 1 && features.mSupportedFlags.mMeasurementStatusSupportBit == 1) {
                Bundle measurementStatus = new Bundle();
                // Masking keeps only the status bits the device says it supports; e.g. status
                // 0x0060 with support mask 0x0020 gives 0x0020.
                measurementStatus.putLong("measurement", spotCheck.mMeasurementStatus.mMeasurementStatusData & features.mMeasurementStatusSupport);
                measurementStatus.putInt ("exponent", 0);
                measurementStatus.putInt ("unit", 0 );
                equipmentData.putBundle("0604", measurementStatus);

                // The storage bit of the status tells a live measurement (0) from a record
                // replayed from storage.
                if (spotCheck.mMeasurementStatus.mDatafromMeasurementStorageBit == 0) {
                    // Realtime data
                    if (hasRealtimeRecord) {
                        // Do not handle the realtime data twice.
                        return ei;
                    }
                    hasRealtimeRecord = true;

                } else {
                    // Stored data
                    // Did we received this record before?
                    for (final byte[] receivedRecord : receivedRecords) {
                        // Stored records are compared byte for byte, so a record the device sends
                        // again during a report retry is not posted twice.
                        if (Arrays.equals(receivedRecord, byteData)) {
                            return ei;
                        }
                    }
                    receivedRecords.add(byteData);
                }
            } else {
                OGSCLogger.warn("", DebugLog.eLogKind.M, "No MeasurementStatus.");
            }

            // The record is posted only if it has a time stamp, the device clock is set and the
            // features allow time stamps; otherwise it is dropped after a warning while still
            // returning success.
            if (spotCheck.mFlags.mTimeStampBit == 1 && spotCheck.mFlags.mDeviceClockIsNotSetBit == 0 && features.mSupportedFlags.mTimestampForSpotCheckMeasurementsBit == 1) {
                // Time stamp of the measurement
                Calendar measurementTime = new GregorianCalendar(spotCheck.mTimeStamp.mYear, spotCheck.mTimeStamp.mMonth - 1, spotCheck.mTimeStamp.mDay
                        , spotCheck.mTimeStamp.mHours, spotCheck.mTimeStamp.mMinutes, spotCheck.mTimeStamp.mSeconds);
                // The calendar above takes the device month minus one because GregorianCalendar
                // months start at 0, so device month 3 becomes index 2. The fourteen-digit string
                // runs from year to seconds, and the one time stamp serves as both start and end
                // date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                equipmentData.putString("startDate", sdf.format(measurementTime.getTime()));
                equipmentData.putString("endDate", sdf.format(measurementTime.getTime()));

                // SpO2
                long measurement = spotCheck.mSpO2.mantissa;
                // SpO2 and pulse rate are always present in a posted record and are passed on
                // unscaled as mantissa and exponent with a fixed unit code.
                int exponent = spotCheck.mSpO2.exponent;
                int unit = 0xF090;
                Bundle spo2Data = new Bundle();
                spo2Data.putLong("measurement", measurement);
                spo2Data.putInt ("exponent", exponent);
                spo2Data.putInt ("unit", unit );
                equipmentData.putBundle("0601", spo2Data);

                // Pulse Rate
                measurement = spotCheck.mPulseRate.mantissa;
                exponent = spotCheck.mPulseRate.exponent;
                unit = 0xF0A0;
                Bundle pulseRateData = new Bundle();
                pulseRateData.putLong("measurement", measurement);
                pulseRateData.putInt ("exponent", exponent);
                pulseRateData.putInt ("unit", unit );
                equipmentData.putBundle("0602", pulseRateData);

                // PulseAmplitudeIndex
                if (spotCheck.mFlags.mPulseAmplitudeIndexBit == 1 && features.mSupportedFlags.mPulseAmplitudeIndexFieldBit == 1) {
                    // The pulse amplitude index is optional and needs both the record flag and
                    // feature support; without it the bundle simply lacks that key.
                    measurement = spotCheck.mPulseAmplitudeIndex.mantissa;
                    exponent = spotCheck.mPulseAmplitudeIndex.exponent;
                    unit = 0xF090;
                    Bundle pulseAmplitudeIndexData = new Bundle();
                    pulseAmplitudeIndexData.putLong("measurement", measurement);
                    pulseAmplitudeIndexData.putInt ("exponent", exponent);
                    pulseAmplitudeIndexData.putInt ("unit", unit );
                    equipmentData.putBundle("0603", pulseAmplitudeIndexData);
                } else {
                    OGSCLogger.warn("", DebugLog.eLogKind.M, "No PulseAmplitudeIndex.");
                }

                // DeviceAndSensorStatus
                if (spotCheck.mFlags.mDeviceAndSensorStatusBit == 1  && features.mSupportedFlags.mDeviceAndSensorStatusSupportBit == 1) {
                    Bundle deviceAndSensorStatus = new Bundle();
                    // Device and sensor status is masked with its supported bits the same way as
                    // the measurement status.
                    deviceAndSensorStatus.putLong("measurement", spotCheck.mDeviceAndSensorStatus & features.mDeviceAndSensorStatusSupport);
                    deviceAndSensorStatus.putInt ("exponent", 0);
                    deviceAndSensorStatus.putInt ("unit", 0 );
                    equipmentData.putBundle("0605", deviceAndSensorStatus);
                } else {
                    OGSCLogger.warn("", DebugLog.eLogKind.M, "No DeviceAndSensorStatus.");
                }

                Bundle bundlerToGUI = new Bundle();
                // The equipment data is nested under the string form of the first user's ordinal,
                // the same user that readDeviceSettings() registers.
                bundlerToGUI.putBundle(Integer.toString(OCLEquipmentData.EquipmentDataUser.ID1.ordinal())
                                    , equipmentData);
                postEvent(Event.GET_VITAL_DATA_OK, bundlerToGUI);
            } else {
                OGSCLogger.warn("", DebugLog.eLogKind.M, "No timeStamp.");
                return ei;
            }
        }
        return ei;
    }

    /**
     * Set the specified Characteristic to enable or disable.
     *
     * @param uuid  Characteristic UUID
     * @param isNotifyStatus Enabling or disabling of notification.
     * @return ErrorInfo(Error/Success)
     */
    private ErrorInfo enableNotification(final String uuid, boolean isNotifyStatus) {
        // Both the characteristic and its service go through convertUuid(), so callers always pass
        // standard UUIDs.
        return setNotification(convertUuid(uuid), convertUuid(standardServiceUuid), isNotifyStatus);
    }

    /**
     * Set data in the specified Characteristic.
     *
     * @param uuid  Characteristic UUID
     * @param data Write data.
     * @return ErrorInfo(Error/Success)
     */
    private ErrorInfo sendCommand(final String uuid, final byte[] data) {
        ErrorInfo ei = OGSCErrorCode.makeError(0);
        // Returns code 1 without writing anything when the mapped characteristic is not found on
        // the device.
        BLECharacteristic c = findCharacteristic(convertUuid(uuid), convertUuid(standardServiceUuid));
        if (c != null) {
            ei = device.writeCharacteristic(c, data, OHQDevice.WRITE_TYPE_DEFAULT);
        } else {
            ei = OGSCErrorCode.makeError(1);
        }
        return ei;
    }

    /**
     * Parcelling writes the ordinal and reading indexes values(), so reordering these constants
     * changes what a parcelled state decodes to.
     */
    protected enum ReadState implements Parcelable {
        NONE,
        READING_PLX_FEATURES,
        SETTING_NOTIFICATION,
        READING_PLX_SPOTCHECKMEASUREMENT_ONLY_ONCE,
        READING_NUMBER_OF_STORED_RECORD,
        READING_PLX_SPOTCHECKMEASUREMENT,
        DELETING_STORED_RECORD;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<ReadState> CREATOR =
                new Parcelable.Creator<PulseOximeterSpotCheckReader.ReadState>() {
            @Override
            public ReadState createFromParcel(Parcel source) {
                return ReadState.values()[source.readInt()];
            }

            @Override
            public ReadState[] newArray(int size) {
                return new ReadState[size];
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    protected ErrorInfo handleEvent(final Event evt, final Bundle data) {
        // Consumes one event for the current state. An event the state does not expect yields code
        // 16 and leaves the state as it is; that code is returned but kept from notifyError(),
        // while any other failure is passed to it at the end.
        ErrorInfo ei = OGSCErrorCode.makeError(0);

        switch (this.state.get()) {
        case READING_PLX_FEATURES:
            {
                switch (evt) {
                case PLXP_CHANGE_PLX_FEATURES:
                    byte[] byteData = null;
                    if (data != null) {
                        byteData = data.getByteArray("data");
                    }
                    // A parse failure ends the session in NONE; success moves to
                    // SETTING_NOTIFICATION, whose work happens in update().
                    features = PulseOximeterFeaturesAnalyzer.analyze(byteData);
                    if (features != null) {
                        ei = OGSCErrorCode.makeError(0);
                    } else {
                        ei = OGSCErrorCode.makeError(1);
                        OGSCLogger.error("", DebugLog.eLogKind.M, ei);
                    }
                    if (ei.isSuccess()) {
                        this.state.set(ReadState.SETTING_NOTIFICATION);
                    } else {
                        this.state.set(ReadState.NONE);
                    }
                    break;
                default:
                    ei = OGSCErrorCode.makeError(16);
                    break;
                }
            }
            break;
        case SETTING_NOTIFICATION:
            {
                switch (evt) {
                // update() leaves SETTING_NOTIFICATION itself right after enabling notifications,
                // so every event here, SET_NOTIFICATION_OK included, falls through to code 16.
                case SET_NOTIFICATION_OK :
                default:
                    ei = OGSCErrorCode.makeError(16);
                    break;
                }
            }
            break;
        case READING_PLX_SPOTCHECKMEASUREMENT_ONLY_ONCE:
            {
                switch (evt) {
                case PLXP_CHANGE_PLX_SPOTCHECKMEASUREMENT:
                    // One notification ends the session whatever its outcome; completion is
                    // dispatched only on success, which includes a dropped repeat or an untimed
                    // record.
                    ei = handleSpotCheckData(data);
                    if (ei.isSuccess()) {
                        // Transaction complete.
                        dispatchEvent(Event.GET_VITAL_DATA_COMPLETED_OK);
                    }
                    this.state.set(ReadState.NONE);
                    break;
                default:
                    ei = OGSCErrorCode.makeError(16);
                    break;
                }
            }
            break;
        case READING_NUMBER_OF_STORED_RECORD:
            {
                switch (evt) {
                // Notification confirmations are ignored here, and a live measurement may arrive
                // while the count is awaited.
                case SET_NOTIFICATION_OK:
                    break;
                case PLXP_CHANGE_PLX_SPOTCHECKMEASUREMENT:
                    ei = handleSpotCheckData(data);
                    break;
                case PLXP_CHANGE_RACP:
                    ei = OGSCErrorCode.makeError(0);
                    //"Number of Stored Records" is 4byte.
                    byte[] byteData = data.getByteArray("data");
                    // The reply must be opcode 5 with a zero operator, then a little-endian 16-bit
                    // count; e.g. bytes 5, 0, 0x2C, 0x01 give 0x012C = 300 records.
                    if ((byteData == null) || (byteData.length != 4)) {
                        ei = OGSCErrorCode.makeError(18);
                        OGSCLogger.error("", DebugLog.eLogKind.M, ei);
                    } else if ((byteData[0] != 5)) {
                        ei = OGSCErrorCode.makeError(18);
                        OGSCLogger.error("", DebugLog.eLogKind.M, ei);
                    } else if (byteData[1] != 0) {
                        ei = OGSCErrorCode.makeError(18);
                        OGSCLogger.error("", DebugLog.eLogKind.M, ei);
                    } else {
                        storedRecordCount = DataConvert.byteToUint16(
                            Arrays.copyOfRange(byteData, 2, 4), DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
                    }
                    // A malformed reply is logged but then replaced by success below, so it ends
                    // the same way as a count of zero, with storedRecordCount left at 0.
                    if (ei.isSuccess() && storedRecordCount != 0) {
                        // Go for next step.
                        this.state.set(ReadState.READING_PLX_SPOTCHECKMEASUREMENT);
                    } else {
                        // With no stored records: when mode is not 1 and no live record has
                        // arrived, the session waits for one; otherwise it completes here.
                        if(mode != 1 && hasRealtimeRecord == false){
                            // Wait for a single measurement notification.
                            this.state.set(ReadState.READING_PLX_SPOTCHECKMEASUREMENT_ONLY_ONCE);
                        } else {
                            dispatchEvent(Event.GET_VITAL_DATA_COMPLETED_OK);
                            this.state.set(ReadState.NONE);
                        }
                        ei = OGSCErrorCode.makeError(0);
                    }
                    break;
                default:
                    ei = OGSCErrorCode.makeError(16);
                    break;
                }
            }
            break;
        case READING_PLX_SPOTCHECKMEASUREMENT:
            {
                switch (evt) {
                case PLXP_CHANGE_PLX_SPOTCHECKMEASUREMENT:
                    // Once the report has finished, a live measurement arriving here is what moves
                    // the session on to deletion.
                    ei = handleSpotCheckData(data);
                    if (ei.isSuccess()) {
                        if (allRecordsReceived) {
                            // Step to deleting state.
                            this.state.set(ReadState.DELETING_STORED_RECORD);
                        }
                    } else {
                        this.state.set(ReadState.NONE);
                    }
                    break;
                case PLXP_CHANGE_RACP:
                    ei = OGSCErrorCode.makeError(0);
                    //"success report" is 4byte fixed length.
                    byte[] byteData = data.getByteArray("data");
                    // Only a four-byte response of 6 and 0, then the report opcode 1 sent on
                    // entering this state, then 1, counts as success.
                    if ((byteData == null) || (byteData.length != 4)) {
                        ei = OGSCErrorCode.makeError(18);
                        OGSCLogger.error("", DebugLog.eLogKind.M, ei);
                    } else {
                        if ((byteData[0] != 6)
                            || (byteData[1] != 0)
                            || (byteData[2] != 1)
                            || (byteData[3] != 1)) {
                            ei = OGSCErrorCode.makeError(18);
                            OGSCLogger.error("", DebugLog.eLogKind.M, ei);
                        }
                    }
                    if (ei.isSuccess()) {
                        // receivedRecords grows only for distinct records, so repeats from a
                        // retried report do not inflate the count.
                        if (receivedRecords.size() >= storedRecordCount) {
                            allRecordsReceived = true;
                            retryCount = 0;
                            // When mode is not 1 and no live record has arrived yet, the state
                            // stays here and the next measurement notification triggers deletion
                            // instead.
                            if(mode == 1 || (mode != 1 && hasRealtimeRecord == true)){
                                // Step to deleting state.
                                this.state.set(ReadState.DELETING_STORED_RECORD);
                            }
                        } else {
                            // Not all stored records have been received. Retry.
                            if (maxRetries >= 0 && retryCount >= maxRetries) {
                                // A negative maxRetries never stops retrying; otherwise, e.g.,
                                // maxRetries 2 allows two resends (retryCount 0 to 1, then 1 to 2)
                                // and the third short report fails with code 7.
                                ei = OGSCErrorCode.makeError(7);
                                this.state.set(ReadState.NONE);
                            } else {
                                OGSCLogger.info("", DebugLog.eLogKind.M, "retry ReportStoredRecord.");
                                retryCount++;
                                // The retry relies on this set reaching update(), which sends the
                                // report command for this state again.
                                this.state.set(ReadState.READING_PLX_SPOTCHECKMEASUREMENT);
                            }
                        }
                    } else {
                        this.state.set(ReadState.NONE);
                    }
                    break;
                default:
                    ei = OGSCErrorCode.makeError(16);
                    break;
                }
            }
            break;
        case DELETING_STORED_RECORD:
            {
                switch (evt) {
                case PLXP_CHANGE_RACP:
                    ei = OGSCErrorCode.makeError(0);
                    //"success report" is 4byte fixed length.
                    byte[] byteData = data.getByteArray("data");
                    // Same success check as for the report, except the third byte must echo the
                    // delete opcode 2.
                    if ((byteData == null) || (byteData.length != 4)) {
                        ei = OGSCErrorCode.makeError(18);
                        OGSCLogger.error("", DebugLog.eLogKind.M, ei);
                    } else {
                        if ((byteData[0] != 6)
                            || (byteData[1] != 0)
                            || (byteData[2] != 2)
                            || (byteData[3] != 1)) {
                            ei = OGSCErrorCode.makeError(18);
                            OGSCLogger.error("", DebugLog.eLogKind.M, ei);
                        }
                    }
                    if (ei.isSuccess()) {
                        dispatchEvent(Event.GET_VITAL_DATA_COMPLETED_OK);
                    }
                    // The session ends here whether or not the deletion succeeded.
                    this.state.set(ReadState.NONE);
                    break;
                default:
                    ei = OGSCErrorCode.makeError(16);
                    break;
                }
            }
            break;
        default:
            OGSCLogger.error("", DebugLog.eLogKind.M, "unknown state");
            ei = OGSCErrorCode.makeError(16);
            break;
        }
        if (!ei.isSuccess()) {
            if (ei.getErrorCode() != OGSCErrorCode.makeError(16).getErrorCode()) {
                notifyError(ei);
            }
        }
        return ei;
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized void reset() {
        // Clearing features means a new session must read them again before any measurement can be
        // handled.
        super.reset();
        features = null;
        cancelled = true;
    }

    /** {@inheritDoc} */
    @Override
    protected void onCharacteristicResult(final BLECharacteristic characteristic, final byte[] value, final ErrorInfo ei) {
        // The raw value goes under the key data, the key every handler reads.
        Bundle bundler = new Bundle();
        bundler.putByteArray("data", value);

        if (ei.isSuccess()) {
            // Matches against the mapped UUIDs of the chosen service, and a successful result from
            // any other characteristic is ignored, while a failed result is reported whatever its
            // characteristic.
            if (characteristic.getUuid().compareToIgnoreCase(convertUuid(standardFeaturesUuid)) == 0) {
                postEvent(Event.PLXP_CHANGE_PLX_FEATURES, bundler);
            } else if (characteristic.getUuid().compareToIgnoreCase(convertUuid(standardSpotCheckUuid)) == 0) {
                postEvent(Event.PLXP_CHANGE_PLX_SPOTCHECKMEASUREMENT, bundler);
            } else if (characteristic.getUuid().compareToIgnoreCase(convertUuid(standardRacpUuid)) == 0) {
                postEvent(Event.PLXP_CHANGE_RACP,  bundler);
            }
        } else {
            notifyError(ei);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onError(final ErrorInfo ei) {
        if (!ei.isSuccess()) {
            notifyError(ei);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ErrorInfo detectServiceType() {
        // Services are tried in order, standard first, so a device exposing both uses the standard
        // one.
        UUID [][] services = {{ BLEUuids.Service.PULSE_OXIMETER },
                              { BLEUuids.Service.IXDADEX_CUSTOM_PULSE_OXIMETER }};
        int      index     = 0;
        BLEService[] bleServices = null;

        for (index = 0; index < services.length; index++) {
            bleServices = device.getServices(services[index]);
            if (bleServices != null && (bleServices).length > 0) {
                break;
            }
        }

        // When neither service is found the loop ends at 2, which is reset to the standard index
        // 0.
        if (index == services.length) {
            index = 0;
        }

        serviceType = index;

        // Leaves spot-check notifications disabled on the chosen service; they are enabled later,
        // when the session reaches SETTING_NOTIFICATION.
        return enableNotification(standardSpotCheckUuid, false);
    }

    /** {@inheritDoc} */
    @Override
    protected ErrorInfo readDeviceSettings() {
        // Set about user data setting(read only) to notifyData.
        setUserData(OCLEquipmentData.EquipmentDataUser.ID1.ordinal(), 4111, 0);

        // Device settings are reported at once, since this method only registers the fixed user
        // entry and reads nothing from the device.
        dispatchEvent(Event.GET_DEVICE_SETTING_OK);
        return OGSCErrorCode.makeError(0);
    }

    /** {@inheritDoc} */
    @Override
    protected ErrorInfo beginSession() {
        // Per-session fields are reset before the state change because setting
        // READING_PLX_FEATURES is what starts the features read through update().
        storedRecordCount   = 0;
        receivedRecords     = new ArrayList<byte[]>();
        allRecordsReceived  = false;
        hasRealtimeRecord   = false;
        retryCount          = 0;

        this.state.set(ReadState.READING_PLX_FEATURES);

        return OGSCErrorCode.makeError(0);
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinish() {
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isRetrying() {
        // True once at least one report retry happened; retryCount goes back to 0 when all records
        // arrive or a new session begins.
        return retryCount > 0;
    }

    /** {@inheritDoc} */
    @Override
    public void update(final Observable observable, final Object data) {
        // Ignores notifications that are not bundles carrying ReadState values under oldState and
        // newState.
        super.update(observable, data);

        ErrorInfo ei = OGSCErrorCode.makeError(0);
        if (!(data instanceof Bundle)) {
            return;
        }

        Bundle bundler = (Bundle) data;

        Object oldState = bundler.getParcelable("oldState");
        Object newState = bundler.getParcelable("newState");
        if (oldState instanceof ReadState && newState instanceof ReadState) {
            switch ((ReadState) newState) {
            case READING_PLX_FEATURES:
                // Each entry action only sends its request; the answer comes back through
                // onCharacteristicResult() as an event handled by handleEvent().
                ei = readCharacteristic(convertUuid(standardFeaturesUuid), convertUuid(standardServiceUuid));
                break;
            case SETTING_NOTIFICATION:
                ei = enableNotification(standardSpotCheckUuid, true);
                if (ei.isSuccess()) {
                    // features is non-null here because this state is only entered after a
                    // successful features parse.
                    boolean usesStored = (features.mSupportedFlags.mMeasurementStorageForSpotCheckMeasurementsBit == 1);
                    if (!usesStored) {
                        // Measurement storage is not supported: read a single measurement only.
                        this.state.set(ReadState.READING_PLX_SPOTCHECKMEASUREMENT_ONLY_ONCE);
                    } else {
                        // With storage supported, RACP notifications are enabled and the count of
                        // stored records requested; the state moves on only when both succeed,
                        // otherwise it stays put and the error is reported below.
                        ei = enableNotification(standardRacpUuid, true);
                        if (ei.isSuccess()) {
                            ei = sendCommand(standardRacpUuid, new byte[] { 4, 1 });
                        }
                        if (ei.isSuccess()) {
                            this.state.set(ReadState.READING_NUMBER_OF_STORED_RECORD);
                        }
                    }
                }
                break;
            case READING_PLX_SPOTCHECKMEASUREMENT:
                // Asks the device to report its stored records; each arrives as a spot-check
                // notification, followed by a response code.
                ei = sendCommand(standardRacpUuid, new byte[] { 1, 1 });
                break;
            case DELETING_STORED_RECORD:
                // Asks the device to delete its stored records, answered by a response code
                // handled in DELETING_STORED_RECORD.
                ei = sendCommand(standardRacpUuid, new byte[] { 2, 1 });
                break;
            default:
                break;
            }
            // Failures of these entry actions go straight to notifyError(); the state is not
            // changed here.
            if (!ei.isSuccess()) {
                notifyError(ei);
            }
        }
    }
}
