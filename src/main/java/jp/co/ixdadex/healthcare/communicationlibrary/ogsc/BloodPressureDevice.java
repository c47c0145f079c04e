/*
 * Drives a Bluetooth blood pressure reading session as a small state machine. A feature check
 * reads the Blood Pressure Feature characteristic, then notifications on the Blood Pressure
 * Measurement characteristic are turned on, and each measurement notification is parsed into a
 * nested Bundle for the base session. The step lives in a StateHolder that this object observes,
 * so every setState call leads to update(), which sends the BLE request for the new step.
 * Characteristic values come back through onCharacteristicChanged as events that handleEvent
 * consumes. The stored feature flags decide which status items a measurement reports, so the
 * feature check must succeed before any measurement is accepted.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OCLEquipmentData;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer.BloodPressureFeatureAnalyzer;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.characteristicAnalyzer.BloodPressureMeasurementAnalyzer;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * Class to process for Blood Pressure Profile
 */
public final class BloodPressureDevice extends BaseReadingSession {
    /**
     * Service and characteristic UUIDs kept as strings; incoming UUIDs are compared with these
     * ignoring case.
     */
    private static final String bloodPressureServiceUuid = BLEUuids.Service.BLOOD_PRESSURE.toString();
    private static final String bloodPressureMeasurementUuid = BLEUuids.Characteristic.BLOOD_PRESSURE_MEASUREMENT.toString();
    private static final String bloodPressureFeatureUuid = BLEUuids.Characteristic.BLOOD_PRESSURE_FEATURE.toString();
    /**
     * The session starts in NONE, where handleEvent rejects every event with error code 16 until
     * startFeatureCheck moves it to CHECKING_FEATURE.
     */
    private StateHolder<BlpState> state = new StateHolder<>(BlpState.NONE);
    /**
     * Parsed feature flags from the feature check. This is null until a feature value parses and
     * again after reset, and measurements are dropped while it is null.
     */
    private BloodPressureFeatureAnalyzer bloodPressureFeature = null;

    /**
     * Constructor
     */
    protected BloodPressureDevice(OHQDevice device) {
        super(device);
        // Registering here makes each state change call update(), which is where the BLE request
        // for the new state starts.
        this.state.addObserver(this);
    }

    private ErrorInfo setMeasurementNotification(String characteristicUuid, boolean enable) {
        // Every notification request in this class targets the blood pressure service.
        return setStreamNotification(characteristicUuid, bloodPressureServiceUuid, enable);
    }

    /**
     * The steps are Parcelable so they can travel in the Bundle that update() reads as oldState
     * and newState.
     */
    protected enum BlpState implements Parcelable {
        NONE, CHECKING_FEATURE, SETTING_NOTIFICATION_OF_MEASUREMENT, READING_BLOOD_PRESSURE;

        public static final Creator<BlpState> CREATOR = new Creator<BlpState>() {
            public BlpState createFromParcel(Parcel in) {
                // This reads back the ordinal that writeToParcel wrote, so reordering the
                // constants changes how stored values decode; an int outside 0..3 throws
                // ArrayIndexOutOfBoundsException.
                return BlpState.values()[in.readInt()];
            }

            public BlpState[] newArray(int size) {
                return new BlpState[size];
            }
        };

        public final int describeContents() {
            return 0;
        }

        public final void writeToParcel(Parcel out, int flags) {
            out.writeInt(this.ordinal());
        }
    }

    @Override
    protected final ErrorInfo handleEvent(Event e, Bundle dataBundle) {
        // Starts as success. Any event not expected in the current state replaces it with error
        // code 16, while a parse failure is reported through sendError instead of the return
        // value.
        ErrorInfo result = OGSCErrorCode.makeError(0);
        // Set by a case that moves the session on, and applied only after the switch.
        BlpState newState = null;
        ErrorInfo bpfResult;
        Bundle send;
        switch (this.state.getState()) {
            case CHECKING_FEATURE:
                switch (e) {
                    case BLP_CHANGE_FEATURE:
                        // A missing bundle or missing bytes reach the analyzer as null. A null
                        // result means the feature value could not be parsed and is reported as
                        // error code 1.
                        if ((this.bloodPressureFeature = BloodPressureFeatureAnalyzer.analyze(dataBundle != null ? dataBundle.getByteArray("data") : null)) != null) {
                            bpfResult = OGSCErrorCode.makeError(0);
                        } else {
                            bpfResult = OGSCErrorCode.makeError(1);
                            OGSCLogger.logError("OGSCBlpDevice", DebugLog.eLogKind.M, bpfResult);
                        }

                        if (bpfResult.isSuccess()) {
                            // The result comes back as a second event instead of a state change
                            // here, so the move to SETTING_NOTIFICATION_OF_MEASUREMENT happens in
                            // the BLP_CHECK_FEATURE_OK case.
                            this.sendEvent(Event.BLP_CHECK_FEATURE_OK);
                        } else {
                            this.sendError(bpfResult);
                        }
                        break;
                    case BLP_CHECK_FEATURE_OK:
                        // Entering this state makes update() turn on measurement notifications.
                        newState = BlpState.SETTING_NOTIFICATION_OF_MEASUREMENT;
                        break;
                    default:
                        result = OGSCErrorCode.makeError(16);
                        break;
                }
                break;
            case SETTING_NOTIFICATION_OF_MEASUREMENT:
                switch (e) {
                    case SET_NOTIFICATION_OK:
                        newState = BlpState.READING_BLOOD_PRESSURE;
                        break;
                    case SET_NOTIFICATION_RETRY:
                        newState = BlpState.SETTING_NOTIFICATION_OF_MEASUREMENT;
                        break;
                    default:
                        result = OGSCErrorCode.makeError(16);
                        break;
                }
                break;
            case READING_BLOOD_PRESSURE:
                switch (e) {
                    case BLP_CHANGE_MEASUREMENT:
                        // If parsing fails or no feature was read, the measurement is dropped
                        // without an error.
                        BloodPressureMeasurementAnalyzer bloodPressureMeasurementAnalyzer = BloodPressureMeasurementAnalyzer.analyze(dataBundle != null ? dataBundle.getByteArray("data") : null);
                        if (bloodPressureMeasurementAnalyzer != null && this.bloodPressureFeature != null) {
                            // A record without a user ID goes to user 1. With one, ID 0 is stored
                            // as user 255, and ID 255 drops the reading: that break leaves the
                            // event switch without sending. Example: mUserID 0 becomes 255 and is
                            // kept only if userIds contains 255.
                            int userIndex = 1;
                            if (bloodPressureMeasurementAnalyzer.mFlags.mUserIDFlag == 1) {
                                userIndex = bloodPressureMeasurementAnalyzer.mUserID;
                                if (userIndex == 0) {
                                    userIndex = 255;
                                } else if (bloodPressureMeasurementAnalyzer.mUserID == 255) {
                                    break;
                                }
                            }

                            // Readings for users not in userIds are ignored, and a null userIds
                            // drops every reading.
                            if (this.userIds != null && this.userIds.contains(userIndex)) {
                                Bundle bt = new Bundle();
                                // Each notification yields one reading, so its sequence number is
                                // always 0.
                                bt.putInt("sequenceNo", 0);
                                if (bloodPressureMeasurementAnalyzer.mFlags.mTimeStampFlag == 1) {
                                    // A reading needs a timestamp with a nonzero year, month and
                                    // day; otherwise only a warning is logged and nothing is sent.
                                    if (bloodPressureMeasurementAnalyzer.mTimeStamp != null && bloodPressureMeasurementAnalyzer.mTimeStamp.mYear != 0 && bloodPressureMeasurementAnalyzer.mTimeStamp.mMonth != 0 && bloodPressureMeasurementAnalyzer.mTimeStamp.mDay != 0) {
                                        // Calendar months are zero-based, so the record's month 1
                                        // becomes January (0). The calendar uses the default time
                                        // zone.
                                        Calendar measurementTime = new GregorianCalendar(bloodPressureMeasurementAnalyzer.mTimeStamp.mYear, bloodPressureMeasurementAnalyzer.mTimeStamp.mMonth - 1, bloodPressureMeasurementAnalyzer.mTimeStamp.mDay, bloodPressureMeasurementAnalyzer.mTimeStamp.mHours, bloodPressureMeasurementAnalyzer.mTimeStamp.mMinutes, bloodPressureMeasurementAnalyzer.mTimeStamp.mSeconds);
                                        // Locale.US keeps the digits ASCII. Start and end get the
                                        // same 14-digit yyyyMMddHHmmss text because the record
                                        // carries a single time.
                                        SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                        bt.putString("startDate", dateF.format(measurementTime.getTime()));
                                        bt.putString("endDate", dateF.format(measurementTime.getTime()));
                                        // All three pressure values share one unit code picked
                                        // from the units flag: flag 0 gives 20496, any other value
                                        // gives 20483.
                                        int unit = bloodPressureMeasurementAnalyzer.mFlags.mBloodPressureUnitsFlag == 0 ? 20496 : 20483;
                                        Bundle item = new Bundle();
                                        // Each value is passed as the analyzer's mantissa and
                                        // exponent pair, not as a converted number.
                                        item.putLong("measurement", bloodPressureMeasurementAnalyzer.mSystolic.mantissa);
                                        item.putInt("exponent", bloodPressureMeasurementAnalyzer.mSystolic.exponent);
                                        item.putInt("unit", unit);
                                        bt.putBundle("0001", item);
                                        item = new Bundle();
                                        item.putLong("measurement", bloodPressureMeasurementAnalyzer.mDiastolic.mantissa);
                                        item.putInt("exponent", bloodPressureMeasurementAnalyzer.mDiastolic.exponent);
                                        item.putInt("unit", unit);
                                        bt.putBundle("0002", item);
                                        item = new Bundle();
                                        item.putLong("measurement", bloodPressureMeasurementAnalyzer.mMeanArterialPressure.mantissa);
                                        item.putInt("exponent", bloodPressureMeasurementAnalyzer.mMeanArterialPressure.exponent);
                                        item.putInt("unit", unit);
                                        bt.putBundle("0010", item);
                                        // Pulse rate is added only when its flag says the record
                                        // carries it, and it uses its own fixed unit code 61600.
                                        if (bloodPressureMeasurementAnalyzer.mFlags.mPulseRateFlag == 1) {
                                            item = new Bundle();
                                            item.putLong("measurement", bloodPressureMeasurementAnalyzer.mPulseRate.mantissa);
                                            item.putInt("exponent", bloodPressureMeasurementAnalyzer.mPulseRate.exponent);
                                            item.putInt("unit", 61600);
                                            bt.putBundle("0003", item);
                                        }

                                        // A status item is added only when the record has a status
                                        // field and the feature flags say the device supports that
                                        // detection, so a missing item can mean either case.
                                        if (bloodPressureMeasurementAnalyzer.mFlags.mMeasurementStatusFlag == 1) {
                                            Bundle payload;
                                            if (this.bloodPressureFeature.mBloodPressureFeature.mBodyMovementDetectionSupportBit == 1) {
                                                payload = new Bundle();
                                                payload.putLong("measurement", bloodPressureMeasurementAnalyzer.mMeasurementStatus.mBodyMovementDetectionFlag);
                                                payload.putInt("exponent", 0);
                                                payload.putInt("unit", 0);
                                                bt.putBundle("000e", payload);
                                                // This item is stored under two keys, and clone
                                                // gives the second key its own Bundle object instead
                                                // of a shared one.
                                                bt.putBundle("0007", (Bundle) payload.clone());
                                            }

                                            int cuffFit;
                                            if (this.bloodPressureFeature.mBloodPressureFeature.mCuffFitDetectionSupportBit == 1) {
                                                // The cuff fit value is inverted: status flag 0 is
                                                // reported as 1, and any other flag value as 0.
                                                cuffFit = 0;
                                                if (bloodPressureMeasurementAnalyzer.mMeasurementStatus.mCuffFitDetectionFlag == 0) {
                                                    cuffFit = 1;
                                                }

                                                payload = new Bundle();
                                                payload.putLong("measurement", cuffFit);
                                                payload.putInt("exponent", 0);
                                                payload.putInt("unit", 0);
                                                bt.putBundle("000f", payload);
                                                bt.putBundle("0008", (Bundle) payload.clone());
                                            }

                                            if (this.bloodPressureFeature.mBloodPressureFeature.mIrregularPulseDetectionSupportBit == 1) {
                                                payload = new Bundle();
                                                payload.putLong("measurement", bloodPressureMeasurementAnalyzer.mMeasurementStatus.mIrregularPulseDetectionFlag);
                                                payload.putInt("exponent", 0);
                                                payload.putInt("unit", 0);
                                                bt.putBundle("000d", payload);
                                                bt.putBundle("0006", (Bundle) payload.clone());
                                            }

                                            // Pulse rate range and measurement position are each
                                            // stored under a single key, unlike the items above.
                                            if (this.bloodPressureFeature.mBloodPressureFeature.mPulseRateRangeDetectionSupportBit == 1) {
                                                payload = new Bundle();
                                                payload.putLong("measurement", bloodPressureMeasurementAnalyzer.mMeasurementStatus.mPulseRangeDetectionFlags);
                                                payload.putInt("exponent", 0);
                                                payload.putInt("unit", 0);
                                                bt.putBundle("0011", payload);
                                            }

                                            if (this.bloodPressureFeature.mBloodPressureFeature.mMeasurementPositionDetectionSupportBit == 1) {
                                                payload = new Bundle();
                                                payload.putLong("measurement", bloodPressureMeasurementAnalyzer.mMeasurementStatus.mMeasurementPositionDetectionFlag);
                                                payload.putInt("exponent", 0);
                                                payload.putInt("unit", 0);
                                                bt.putBundle("0012", payload);
                                            }
                                        }

                                        // The outgoing bundle is keyed by the user index as text,
                                        // for example "255" for a record with user ID 0.
                                        send = new Bundle();
                                        send.putBundle(Integer.toString(userIndex), bt);
                                        this.sendEvent(Event.GET_VITAL_DATA_OK, send);
                                    } else {
                                        OGSCLogger.logWarning("OGSCBlpDevice", DebugLog.eLogKind.M, "TimeStamp is illegal.");
                                    }
                                } else {
                                    OGSCLogger.logWarning("OGSCBlpDevice", DebugLog.eLogKind.M, "No timeStamp.");
                                }
                            }
                        }
                        break;
                    default:
                        result = OGSCErrorCode.makeError(16);
                        break;
                }
                break;
            default:
                // NONE also lands here, so events before startFeatureCheck are logged and
                // rejected.
                OGSCLogger.logError("OGSCBlpDevice", DebugLog.eLogKind.M, "unknown state");
                result = OGSCErrorCode.makeError(16);
                break;
        }

        if (newState != null) {
            // This goes through the observer to update(), which starts the BLE step for the new
            // state.
            this.state.setState(newState);
        }

        return result;
    }

    @Override
    protected final synchronized void reset() {
        super.reset();
        this.bloodPressureFeature = null;
        this.notificationEnabled = false;
    }

    @Override
    protected final void onCharacteristicChanged(BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo) {
        Bundle bt = new Bundle();
        // The raw bytes go under the key "data", which handleEvent reads back.
        bt.putByteArray("data", value);
        if (errorInfo.isSuccess()) {
            // A successful value becomes a feature or measurement event by its UUID; values from
            // any other characteristic are ignored.
            if (characteristic.getUuid().compareToIgnoreCase(bloodPressureFeatureUuid) == 0) {
                this.sendEvent(Event.BLP_CHANGE_FEATURE, bt);
            } else if (characteristic.getUuid().compareToIgnoreCase(bloodPressureMeasurementUuid) == 0) {
                this.sendEvent(Event.BLP_CHANGE_MEASUREMENT, bt);
            }
        } else {
            // A failed value is reported as an error whichever characteristic it came from.
            this.sendError(errorInfo);
        }
    }

    @Override
    protected final void onError(ErrorInfo e) {
        // Nothing to do for this profile.
    }

    @Override
    protected final ErrorInfo enableMeasurementNotification() {
        // Here enable is false. When the same characteristic is requested on entering
        // SETTING_NOTIFICATION_OF_MEASUREMENT, it is true.
        return this.setMeasurementNotification(bloodPressureMeasurementUuid, false);
    }

    @Override
    protected final ErrorInfo readDeviceSetting() {
        // Records a fixed value for the first equipment user through putUserValue, without reading
        // anything from the device.
        this.putUserValue(OCLEquipmentData.EquipmentDataUser.ID1.ordinal(), 4111, 0);
        // Success is reported at once; no reply from the device is awaited.
        this.sendEvent(Event.GET_DEVICE_SETTING_OK);
        return OGSCErrorCode.makeError(0);
    }

    @Override
    protected final ErrorInfo startFeatureCheck() {
        // Only the state changes here; update() starts the read of the feature characteristic when
        // the holder reports the change.
        this.state.setState(BlpState.CHECKING_FEATURE);
        return OGSCErrorCode.makeError(0);
    }

    @Override
    public final void update(Observable orign, Object data) {
        // The base class handles the notification first. Only BlpState transitions are handled
        // below.
        super.update(orign, data);
        // Stays success for states that need no request, so only a failed request reaches
        // sendError.
        ErrorInfo error = OGSCErrorCode.makeError(0);
        if (data instanceof Bundle) {
            Bundle b = (Bundle) data;
            Parcelable oldState = b.getParcelable("oldState");
            Parcelable newState = b.getParcelable("newState");

            // Bundles whose states are not BlpState values are ignored here.
            if (oldState instanceof BlpState && newState instanceof BlpState) {
                switch ((BlpState) newState) {
                    case CHECKING_FEATURE:
                        // handleEvent parses the feature value once onCharacteristicChanged
                        // reports it as BLP_CHANGE_FEATURE.
                        error = this.readCharacteristic(bloodPressureFeatureUuid, bloodPressureServiceUuid);
                        break;
                    case SETTING_NOTIFICATION_OF_MEASUREMENT:
                        error = this.setMeasurementNotification(bloodPressureMeasurementUuid, true);
                        break;
                    default:
                        break;
                }

                if (!error.isSuccess()) {
                    this.sendError(error);
                }
            }
        }
    }
}
