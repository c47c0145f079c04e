/*
 * Reads stored glucose records from a BLE device through two observed state machines, one for
 * device setting and one for vital data. update performs the BLE step for each state entered:
 * enabling notifications on the measurement, context and control-point characteristics, writing
 * count or read commands to the control point, or reading the feature value.
 * onCharacteristicResult turns results into events, and handleEvent or handleSetupEvent parse them
 * and move to the next state. During a read, measurement and context notifications are paired by
 * sequence number, parsed into Bundles and posted one record at a time. When the device reports
 * the read finished, the sequence to resume from is derived from the shared counters and saved as
 * a user value.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OCLEquipmentData;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * Reads the stored records of a glucose profile device.
 */
public final class GlpDevice extends BaseReadingSession {
	/**
	 * Service and characteristic UUIDs as strings; onCharacteristicResult matches incoming
	 * characteristics against these ignoring case, and every getCharacteristic lookup here is made
	 * within the glucose service.
	 */
	private static final String glucoseServiceUuid = BLEUuids.Service.GLUCOSE.toString();
	private static final String glucoseMeasurementUuid = BLEUuids.Characteristic.GLUCOSE_MEASUREMENT.toString();
	private static final String glucoseMeasurementContextUuid = BLEUuids.Characteristic.GLUCOSE_MEASUREMENT_CONTEXT.toString();
	private static final String glucoseFeatureUuid = BLEUuids.Characteristic.GLUCOSE_FEATURE.toString();
	private static final String racpUuid = BLEUuids.Characteristic.RECORD_ACCESS_CONTROL_POINT.toString();

	/* private field */
	private boolean notificationEnabled = false;	//Notifications setting status
	/**
	 * Count from the plain stored-records reply; -1 until parseCountResponse succeeds, and
	 * parseUnsentCountResponse caps the unsent count against it.
	 */
	private int storedRecordCount = -1;
	/**
	 * Records this read should deliver, set by parseUnsentCountResponse and compared with
	 * receivedCount when the read completes; 0 selects the no-records branch of the completion
	 * handling.
	 */
	private int expectedRecordCount = -1;
	/**
	 * Records emitted in the current read; set to 0 when the read command is written and
	 * incremented only for pairs that parse.
	 */
	private int receivedCount = -1;
	/**
	 * First sequence requested in this read, 0 meaning all records; chosen in update when
	 * counting, and kept as a fallback resume point.
	 */
	private int nextSequence = -1;
	/**
	 * Sequence of the first record emitted since reset; it does not change again until reset.
	 */
	private int firstSequence = -1;
	/**
	 * Highest sequence emitted since reset, whatever the arrival order.
	 */
	private int lastSequence = -1;
	/**
	 * One past the end of the contiguous run of sequences that starts at the first emitted record.
	 */
	private int resumeSequence = -1;
	/**
	 * 16-bit value read from the feature characteristic; emitRecord tests only its bit 6 to decide
	 * whether sensor status is reported.
	 */
	private int featureFlags = 0;
	/**
	 * Halves waiting for their partner, keyed by the decimal sequence number; emitRecord removes a
	 * pair once both are present.
	 */
	private Bundle measurementBundles = null;
	private Bundle contextBundles = null;

	/**
	 * Synchronization state of glp measuring device
	 *
	 */
	protected static enum SyncState implements Parcelable {
		/**
		 * Initial state; update does nothing for it and handleEvent answers every event in it with
		 * error 16.
		 */
		NONE,
		/** State setting notification of measument */
		SETTING_NOTIFICATION_OF_MESUREMENT,
		/** State of notification setting measument context */
		SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT,
		/** Status of setting notification of RACP */
		SETTING_NOTIFICATION_OF_RACP,
		/** State confirming the number of measument result storage */
		CHECKING_STORED_RECORD_NUM,
		/** State confirming the number of unsent measument results */
		CHECKING_UNSEND_STORED_RECORD_NUM,
		/** Device status confirming feature of blood sugar measuring device*/
		CHECKING_FEATURE,
		/** Measument results read state */
		READING_STORED_RECORD;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			// Only the ordinal is written, so reordering or inserting constants changes what an
			// already parceled value reads back as.
			dest.writeInt(this.ordinal());
		}

		/**
		 * Create parcelable
		 */
		public static final Parcelable.Creator<SyncState> CREATOR = new Parcelable.Creator() {
			@Override
			public SyncState createFromParcel(final Parcel source) {
				// An ordinal outside the constant range throws ArrayIndexOutOfBoundsException.
				return SyncState.values()[source.readInt()];
			}

			@Override
			public SyncState[] newArray(final int size) {
				return new SyncState[size];
			}
		};
	}

	/**
	 * Measuring setting status of the blood sugar measuring device
	 *
	 */
	protected static enum SetupState implements Parcelable {
		/**
		 * The setup path ends after the stored record count, so it has no unsent-count, feature or
		 * reading states.
		 */
		NONE,
		/** Status of notification setting measument */
		SETTING_NOTIFICATION_OF_MESUREMENT,
		/** State of notification setting measument context */
		SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT,
		/** Status of setting notification of RACP */
		SETTING_NOTIFICATION_OF_RACP,
		/** State confirming the number of measument result storage */
		CHECKING_STORED_RECORD_NUM;


		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			// As in SyncState, only the ordinal is parceled, so the constant order must stay
			// fixed.
			dest.writeInt(this.ordinal());
		}

		/**
		 * Create parcelable
		 */
		public static final Parcelable.Creator<SetupState> CREATOR = new Parcelable.Creator() {
			@Override
			public SetupState createFromParcel(final Parcel source) {
				// An ordinal outside the constant range throws ArrayIndexOutOfBoundsException.
				return SetupState.values()[source.readInt()];
			}

			@Override
			public SetupState[] newArray(final int size) {
				return new SetupState[size];
			}
		};
	}

	/**
	 * The constructor registers this object as observer of both holders; update then reads the old
	 * and new state from the Bundle it receives and acts on the new one.
	 */
	private StateHolder<SetupState> setupStateHolder = new StateHolder<>(SetupState.NONE);
	private StateHolder<SyncState> syncStateHolder = new StateHolder<>(SyncState.NONE);

	/**
	 * 1-based bit positions tested against the glucose feature value
	 */
	private static final class RecordFieldFlags {
		/**
		 * A field's mask is 1 << (position - 1); locationFlag, 6, gives 0x20, the only bit of
		 * featureFlags that emitRecord tests.
		 */
		public static final int timeOffsetFlag = 1;
		public static final int concentrationFlag = 2;
		public static final int unitFlag = 3;
		public static final int sensorFlag = 4;
		public static final int typeFlag = 5;
		public static final int locationFlag = 6;
		public static final int statusFlag = 7;
		public static final int annotationFlag = 8;
		public static final int contextInfoFlag = 9;
		public static final int extraFlag = 10;
		public static final int reserved11Flag = 11;
		public static final int reserved12Flag = 12;

		private static final int[] flagBitIndexes = {
				timeOffsetFlag,
				concentrationFlag,
				unitFlag,
				sensorFlag,
				typeFlag,
				locationFlag,
				statusFlag,
				annotationFlag,
				contextInfoFlag,
				extraFlag,
				reserved11Flag,
				reserved12Flag
		};

		protected RecordFieldFlags() {
		}
	}

	/**
	 * 1-based bit positions of the 'flags' byte of the glucose measurement context
	 */
	private static final class ContextFlags {
		/**
		 * emitRecord tests these against the context flags byte in an order of its own, not in
		 * position order, so the order of its checks decides the byte layout.
		 */
		public static final int contextSequenceFlag = 1;
		public static final int contextCarbFlag = 2;
		public static final int contextMealFlag = 3;
		public static final int contextTesterFlag = 4;
		public static final int contextHealthFlag = 5;
		public static final int contextExerciseFlag = 6;
		public static final int contextMedicationFlag = 7;
		public static final int contextMedicationUnitFlag = 8;
		public static final int contextHbA1cFlag = 9;

		private static final int[] contextBitIndexes = {
				contextSequenceFlag,
				contextCarbFlag,
				contextMealFlag,
				contextTesterFlag,
				contextHealthFlag,
				contextExerciseFlag,
				contextMedicationFlag,
				contextMedicationUnitFlag,
				contextHbA1cFlag
		};

		protected ContextFlags() {
		}
	}

	/**
	 * 1-based bit positions tested against the sensor status field of a measurement
	 */
	private static final class FeatureFlags {
		/**
		 * emitRecord tests only featureMeasurementFlag (mask 0x20) and featureStatusFlag (mask
		 * 0x40) against the sensor status word.
		 */
		public static final int featureLowSensorFlag = 1;
		public static final int featureMultiSampleFlag = 2;
		public static final int featureTimeFlag = 3;
		public static final int featureTypeFlag = 4;
		public static final int featureSampleFlag = 5;
		public static final int featureMeasurementFlag = 6;
		public static final int featureStatusFlag = 7;
		public static final int featureReservedFlag = 8;
		public static final int featureExtraFlag = 9;
		public static final int featureExtra2Flag = 10;
		public static final int featureExtra3Flag = 11;
		public static final int featureExtra4Flag = 12;
		public static final int featureExtra5Flag = 13;

		private static final int[] featureBitIndexes = {
				featureLowSensorFlag,
				featureMultiSampleFlag,
				featureTimeFlag,
				featureTypeFlag,
				featureSampleFlag,
				featureMeasurementFlag,
				featureStatusFlag,
				featureReservedFlag,
				featureExtraFlag,
				featureExtra2Flag,
				featureExtra3Flag,
				featureExtra4Flag,
				featureExtra5Flag
		};

		protected FeatureFlags() {
		}
	}

	/**
	 * 1-based bit positions of the 'flags' byte of the glucose measurement
	 */
	private static final class MeasurementFlags {
		/**
		 * emitRecord tests positions 1 to 4 against the measurement flags byte; position 3 also
		 * picks the scaling applied to the concentration.
		 */
		public static final int measurementTimeOffsetFlag = 1;
		public static final int measurementConcentrationFlag = 2;
		public static final int measurementTypeLocationFlag = 3;
		public static final int measurementSensorStatusFlag = 4;
		public static final int measurementContextFlag = 5;
		public static final int measurementReservedFlag = 6;

		private static final int[] measurementBitIndexes = {
				measurementTimeOffsetFlag,
				measurementConcentrationFlag,
				measurementTypeLocationFlag,
				measurementSensorStatusFlag,
				measurementContextFlag,
				measurementReservedFlag
		};

		protected MeasurementFlags() {
		}
	}

	/**
	 * Constructor
	 */
	protected GlpDevice(final OHQDevice device) {
		// Field initialisers run after super(...) and before the rest of this body, so both
		// holders exist when the observers are added; reset() builds the two pending-record
		// Bundles.
		super(device);
		reset();
		setupStateHolder.addObserver(this);
		syncStateHolder.addObserver(this);
	}

	/**
	 * Analysis record number
	 * @param params parameter
	 * @return result
	 */
	private ErrorInfo parseRecordCount(Bundle params) {
		// params must be non-null; a missing "data" entry reaches parseCountResponse as null and
		// becomes error 1.
		return parseCountResponse(params.getByteArray("data"));
	}

	/**
	 * Notification of indication setting
	 * @param uuid UUID
	 * @return result
	 */
	private ErrorInfo enableNotification(String uuid) {
		ErrorInfo error;
		// Error 1 when the characteristic is not found in the glucose service; otherwise the
		// controller's result is returned unchanged.
		BLECharacteristic ch = getCharacteristic(uuid, glucoseServiceUuid);
		if (ch != null) {
			error = bleController.setNotificationValue(ch, true);
		} else {
			error = OGSCErrorCode.makeError(1);
		}

		return error;
	}

	/**
	 * write characteristic
	 * @param uuid UUID
	 * @param valueToWrite value to write
	 * @return result
	 */
	private ErrorInfo writeControlPoint(String uuid, byte[] valueToWrite) {
		ErrorInfo error;
		// Error 1 when the characteristic is not found; otherwise the write result of the
		// controller is returned unchanged.
		BLECharacteristic ch = getCharacteristic(uuid, glucoseServiceUuid);
		if (ch != null) {
			error = bleController.writeCharacteristic(ch, valueToWrite, OHQDevice.WRITE_TYPE_DEFAULT);
		} else {
			error = OGSCErrorCode.makeError(1);
		}

		return error;
	}

	/**
	 * Analyze the quantity response
	 */
	private ErrorInfo parseCountResponse(byte[] data) {
		ErrorInfo error = OGSCErrorCode.makeError(0);
		if (data != null) {
			try {
				// Accepts only a four-byte reply whose first byte is 5; the count is the
				// little-endian value of bytes 2 and 3, so {5, 0, 0x0A, 0x00} gives 10.
				if ((data.length == 4) && (data[0] == 5)) {
					this.storedRecordCount = DataConvert.byteToUint16(Arrays.copyOfRange(data, 2, 4),
							DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
					if (this.storedRecordCount > 0) {
						// The full count is kept in storedRecordCount, while the user value only
						// tells whether any record exists: 2 for some, 0 for none.
						putUserValue(OCLEquipmentData.EquipmentDataUser.ID1.ordinal(), 4111, 2);
					} else {
						putUserValue(OCLEquipmentData.EquipmentDataUser.ID1.ordinal(), 4111, 0);
					}
				} else {	// data error
					OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "data error ", data);
					error = OGSCErrorCode.makeError(18);
				}
			} catch (Exception ex) {
				OGSCLogger.logException("OGSCGlpDevice", DebugLog.eLogKind.M, ex, new Object[] {ex.getMessage()});
				// Any exception while decoding becomes error 1, as a null reply does; error 18 is
				// used for a reply of the wrong shape.
				error = OGSCErrorCode.makeError(1);
			}
		} else {	// data null
			OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "data null");
			error = OGSCErrorCode.makeError(1);
		}

		return error;
	}

	/**
	 * Save measument result
	 * @param params parameter
	 * @return sequence number, or -1
	 */
	private int storeMeasurement(Bundle params) {
		// -1 never matches a stored key, so emitRecord returns at once for rejected data.
		int sequence = -1;
		if (params == null) {
			return sequence;
		}

		final byte[] data = params.getByteArray("data");
		// Ten bytes covers the flags byte, the sequence number and the seven-byte base time that
		// emitRecord always reads; shorter data yields -1 and nothing is stored.
		if ((data != null) && (data.length >= 10)) {
			try {
				// The sequence is bytes 1 and 2 little-endian, so {flags, 0x0C, 0x00, ...} gives
				// 12; a repeated sequence overwrites the earlier pending copy.
				sequence = DataConvert.byteToUint16(Arrays.copyOfRange(data, 1, 3),
						DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);

				// save it for later use
				measurementBundles.putByteArray(Integer.toString(sequence), data);

			} catch (Exception ex) {
				OGSCLogger.logException("OGSCGlpDevice", DebugLog.eLogKind.M, ex, new Object[] {ex.getMessage()});
			}
		}

		return sequence;
	}

	/**
	 * Request the number of records in the recording access control point
	 * @param sequence serial number
	 * @return result
	 */
	private ErrorInfo requestRecordCountFrom(int sequence) {
		ErrorInfo error;

		byte[] cmd;
		// Sequences are 16-bit on the wire, so anything above 65535 is refused with error 2 and
		// nothing is written.
		if (sequence > 65535) {
			error = OGSCErrorCode.makeError(2);
		} else {
			// A positive sequence goes into the last two bytes little-endian, so 10 gives {4, 3,
			// 1, 0x0A, 0x00}; 0 or a negative value sends the two-byte form {4, 1} with no
			// sequence.
			if (sequence > 0) {
				cmd = new byte[] {4, 3, 1, 0, 0};
				System.arraycopy(DataConvert.uint16ToByte(sequence,
						DataConvert.DataConvertByteOrder.LITTLE_ENDIAN), 0, cmd, 3, 2);
			} else {
				cmd = new byte[] {4, 1};
			}

			error = writeControlPoint(racpUuid, cmd);
		}

		return error;
	}

	/**
	 * Analyze response from recording access control point
	 * @param data data
	 * @return result
	 */
	private ErrorInfo parseUnsentCountResponse(byte[] data) {
		ErrorInfo error = OGSCErrorCode.makeError(0);
		if (data != null) {
			try {
				if ((data.length == 4) && (data[0] == 5)) {
					// Same four-byte shape as parseCountResponse; storedRecordCount must already
					// be set, and while it is -1 every num exceeds it, so the expected count
					// becomes -1.
					int num = DataConvert.byteToUint16(Arrays.copyOfRange(data, 2, 4),
							DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
					// 0 or more than the stored record count: read everything
					if ((num == 0) || (num > this.storedRecordCount)) {
						this.expectedRecordCount = this.storedRecordCount;
						this.nextSequence = 0;
					} else if (nextSequence > 0) {
						this.expectedRecordCount = num - 1;
					} else {
						this.expectedRecordCount = num;
					}

				} else {	// data error
					OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "data error ", data);
					error = OGSCErrorCode.makeError(18);
				}
			} catch (Exception ex) {
				OGSCLogger.logException("OGSCGlpDevice", DebugLog.eLogKind.M, ex, new Object[] {ex.getMessage()});
				error = OGSCErrorCode.makeError(1);
			}
		} else {	// data null
			OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "data null");
			error = OGSCErrorCode.makeError(1);
		}

		return error;
	}

	/**
	 * Save context
	 * @param params parameter
	 * @return sequence number, or -1
	 */
	private int storeContext(Bundle params) {
		int sequence = -1;
		if (params == null) {
			return sequence;
		}

		final byte[] data = params.getByteArray("data");
		// Three bytes covers the flags byte and the sequence number; the optional fields are
		// bounds-checked later in emitRecord.
		if ((data != null) && (data.length >= 3)) {
			try {
				sequence = DataConvert.byteToUint16(Arrays.copyOfRange(data, 1, 3),
						DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);

				// save it for later use
				contextBundles.putByteArray(Integer.toString(sequence), data);

			} catch (Exception ex) {
				OGSCLogger.logException("OGSCGlpDevice", DebugLog.eLogKind.M, ex, new Object[] {ex.getMessage()});
			}
		}

		return sequence;
	}

	/**
	 * Notify measument results once measurement and context of a sequence are both stored
	 * @param sequence sequence number of the record
	 */
	private void emitRecord(int sequence) {
		byte[] measBytes = measurementBundles.getByteArray(Integer.toString(sequence));
		byte[] contBytes = contextBundles.getByteArray(Integer.toString(sequence));
		// Measurement and context for one sequence may come in either order; whichever arrives
		// second completes the pair and triggers parsing.
		if ((measBytes == null) || (contBytes == null)) {
			return;
		}

		// the stored pair is consumed
		measurementBundles.remove(Integer.toString(sequence));
		contextBundles.remove(Integer.toString(sequence));

		// combined result
		Bundle mainBundle = new Bundle();

		// The pair is removed before parsing, so a malformed pair is dropped rather than retried,
		// and any exception below returns without posting or counting the record.
		try {
			// Glucose Measurement Characteristic
			byte[] data = measBytes;

			Bundle measBundle = new Bundle();
			int pos = 0;
			int segLen;

			if (data == null) {
				// characteristic is invalid, discard data
				throw new IllegalArgumentException("data is illegal");
			} else {
				// Each field is bounds-checked as pos + length against data.length before it is
				// read; segLen then holds the end of that field and becomes the new pos.
				segLen = pos + 1;
				if (segLen > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
			}
			int flags = DataConvert.byteToUint8(data[pos]); // 'flags' data field
			pos = segLen;

			if (pos + 2 > data.length) {
				// size is invalid, discard data
				throw new IllegalArgumentException("data is illegal");
			} else {
				segLen = pos + 2;
			}
			int sequenceNumber = DataConvert.byteToUint16(Arrays.copyOfRange(data, pos, segLen),
					DataConvert.DataConvertByteOrder.LITTLE_ENDIAN); // Sequence number
			measBundle.putInt("sequenceNo", sequenceNumber);
			pos = segLen;

			Calendar calendar;

			// The seven-byte base time is always read: year little-endian in two bytes, then
			// month, day, hour, minute and second in one byte each.
			if (pos + 7 > data.length) {
				// size is invalid, discard data
				throw new IllegalArgumentException("data is illegal");
			} else {
				segLen = pos + 7;

				int year = DataConvert.byteToUint16(Arrays.copyOfRange(data, pos, pos + 2),
						DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);

				int month = DataConvert.byteToUint8(data[pos + 2]);
				int day = DataConvert.byteToUint8(data[pos + 3]);
				int hour = DataConvert.byteToUint8(data[pos + 4]);
				int minute = DataConvert.byteToUint8(data[pos + 5]);
				int second = DataConvert.byteToUint8(data[pos + 6]);

				pos = segLen;

				// Calendar months are zero-based, hence month - 1; the calendar takes the
				// platform's default time zone.
				calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
			}

			// Time Offset
			int timeOffset = 0;
			// With flag bit 1 (mask 0x01) a signed 16-bit minute offset follows and is added to
			// the base time, so -60 moves it back one hour; without it the offset stays 0.
			if ((flags & (1 << (MeasurementFlags.measurementTimeOffsetFlag - 1))) != 0) {
				if (pos + 2 > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				} else {
					segLen = pos + 2;
				}

				timeOffset = DataConvert.byteToInt16(Arrays.copyOfRange(data, pos, segLen),
						DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
				pos = segLen;
				calendar.add(Calendar.MINUTE, timeOffset);
			}

			// Start and end are the same instant, formatted with Locale.US so the digits do not
			// depend on the device locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			measBundle.putString("startDate", dateFormat.format(calendar.getTime()));
			measBundle.putString("endDate", dateFormat.format(calendar.getTime()));

			// Concentration, followed by one type-location byte
			Bundle bldSgrBundle = null;
			if ((flags & (1 << (MeasurementFlags.measurementConcentrationFlag - 1))) != 0) {
				if (pos + 2 > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				} else {
					segLen = pos + 2;
				}

				DataConvert.SFloat concentration = DataConvert.byteToSFloat16(Arrays.copyOfRange(data, pos, segLen),
						DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
				pos = segLen;

				int exponent;
				int unit;
				// Flag bit 3 (mask 0x04) picks the scaling: an SFLOAT exponent of -5 is stored as
				// -2 with unit 24593 when set, or as 0 with unit 24577 when clear; the mantissa is
				// stored unchanged.
				if ((flags & (1 << (MeasurementFlags.measurementTypeLocationFlag - 1))) != 0) {
					exponent = concentration.exponent + 3;
					unit = 24593;
				} else {
					exponent = concentration.exponent + 5;
					unit = 24577;
				}
				bldSgrBundle = new Bundle();
				bldSgrBundle.putLong("measurement", concentration.mantissa);
				bldSgrBundle.putInt("exponent", exponent);
				bldSgrBundle.putInt("unit", unit);
				measBundle.putBundle("0901", bldSgrBundle);

				// The type-location byte is required whenever a concentration is present; a byte
				// 0x31 yields type 1 under "0903" and location 3 under "0904".
				if (pos + 1 > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				} else {
					segLen = pos + 1;
				}

				// low nibble
				int typeValue = data[pos] & 0x0F;
				Bundle dbTypeBundle = new Bundle();
				dbTypeBundle.putLong("measurement", typeValue);
				dbTypeBundle.putInt("exponent", 0);
				dbTypeBundle.putInt("unit", 0);
				measBundle.putBundle("0903", dbTypeBundle);

				// high nibble
				int locationValue = (data[pos] & 0xF0) >> 4;
				bldSgrBundle = new Bundle();
				bldSgrBundle.putLong("measurement", locationValue);
				bldSgrBundle.putInt("exponent", 0);
				bldSgrBundle.putInt("unit", 0);
				measBundle.putBundle("0904", bldSgrBundle);
				pos = segLen;
			}

			// Sensor Status Anunciation
			if ((flags & (1 << (MeasurementFlags.measurementSensorStatusFlag - 1))) != 0) {
				if (pos + 2 > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				} else {
					segLen = pos + 2;
				}

				// The status word is read whenever flag bit 4 (mask 0x08) is set, so its two bytes
				// are consumed even when it is not reported.
				int sensorStatus = DataConvert.byteToInt16(Arrays.copyOfRange(data, pos, segLen),
						DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
				pos = segLen;

				// only reported when the device feature announces it
				if ((featureFlags & (1 << (RecordFieldFlags.locationFlag - 1))) != 0) {
					// Bit 6 of the status gives 1, otherwise bit 7 gives 2, otherwise 0;
					// timeOffset is reused only after the date strings were formatted, so the time
					// is unaffected.
					if ((sensorStatus & (1 << (FeatureFlags.featureMeasurementFlag - 1))) != 0) {
						timeOffset = 1;
					} else if ((sensorStatus & (1 << (FeatureFlags.featureStatusFlag - 1))) != 0) {
						timeOffset = 2;
					} else {
						timeOffset = 0;
					}
					bldSgrBundle = new Bundle();
					bldSgrBundle
							.putLong("measurement",
									timeOffset);
					bldSgrBundle.putInt("exponent", 0);
					bldSgrBundle.putInt("unit", 0);
					measBundle.putBundle(
							"0905",
							bldSgrBundle);
				}
			}
			// Measurement values are merged before the context is parsed, but a context failure
			// still discards the whole record because mainBundle is only posted after the try
			// block.
			mainBundle.putAll(measBundle);

			// Glucose Measurement Context Characteristic
			Bundle contBundle = new Bundle();
			// The context is parsed from its own start with the same bounds-check pattern.
			data = contBytes;
			pos = 0;

			if (data == null) {
				// characteristic is invalid, discard data
				throw new IllegalArgumentException("data is illegal");
			} else {
				segLen = pos + 1;
				if (segLen > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
			}
			flags = DataConvert.byteToUint8(data[pos]); // 'flags' data field
			pos = segLen;

			if (pos + 2 > data.length) {
				// size is invalid, discard data
				throw new IllegalArgumentException("data is illegal");
			} else {
				segLen = pos + 2;
			}

			// Sequence Number is ignored
			pos = segLen;

			// one-byte field, skipped
			if ((flags & (1 << (ContextFlags.contextMedicationUnitFlag - 1))) != 0) {
				if (pos + 1 > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
				pos += 1;
			}

			// three-byte field, skipped
			if ((flags & (1 << (ContextFlags.contextSequenceFlag - 1))) != 0) {
				// Only one byte is checked before the skip; the check after pos += 3 rejects a
				// field that runs past the end.
				if (pos + 1 > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
				pos += 3;
				if (pos > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
			}

			// one signed byte, reported
			if ((flags & (1 << (ContextFlags.contextCarbFlag - 1))) != 0) {
				segLen = pos + 1;
				if (segLen > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}

				// A signed byte, so 0xFF is stored as -1 under "0902"; it is the only context
				// value reported.
				int contextValue = DataConvert.byteToInt8(data[pos]);
				pos = segLen;
				Bundle contextValueBundle = new Bundle();
				contextValueBundle.putLong("measurement", contextValue);
				contextValueBundle.putInt("exponent", 0);
				contextValueBundle.putInt("unit", 0);
				contBundle.putBundle("0902", contextValueBundle);
			}

			// one-byte field, skipped
			if ((flags & (1 << (ContextFlags.contextMealFlag - 1))) != 0) {
				// pos is advanced first and then compared, which equals checking pos + 1 before
				// the skip.
				pos++;
				if (pos > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
			}

			// three-byte field, skipped
			if ((flags & (1 << (ContextFlags.contextTesterFlag - 1))) != 0) {
				if (pos + 2 > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
				pos += 3;
				if (pos > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
			}

			// three-byte field, skipped
			if ((flags & (1 << (ContextFlags.contextHealthFlag - 1))) != 0) {
				if (pos + 1 > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
				pos += 3;
				if (pos > data.length) {
					// size is invalid, discard data
					throw new IllegalArgumentException("data is illegal");
				}
			}

			// two-byte field, only length-checked
			if (((flags & (1 << (ContextFlags.contextMedicationFlag - 1))) != 0) && (pos + 2 > data.length)) {
				// Nothing after this field is read, so it is only required to fit, not consumed; a
				// short field still rejects the whole record.
				throw new IllegalArgumentException("data is illegal");
			}

			mainBundle.putAll(contBundle);
		} catch (Exception e) {
			OGSCLogger.logException("OGSCGlpDevice", DebugLog.eLogKind.M, e, new Object[] {e.getMessage()});
			return;
		}

		Bundle resBundle = new Bundle();
		// The merged values are wrapped under the decimal ordinal of EquipmentDataUser.ID1 as key.
		resBundle.putBundle(Integer.toString(OCLEquipmentData.EquipmentDataUser.ID1.ordinal()), mainBundle);

		// firstSequence keeps the first emitted sequence and lastSequence the highest.
		if (firstSequence == -1) {
			firstSequence = sequence;
		}
		if ((lastSequence == -1) || (lastSequence < sequence)) {
			lastSequence = sequence;
		}
		// resumeSequence advances only while records arrive in order from the first one: 5, 6, 8
		// leave it at 7, the first gap.
		if ((resumeSequence == -1) || (resumeSequence == sequence)) {
			resumeSequence = sequence + 1;
		}

		// receivedCount is 0 once the read command has been written, so after n emitted records it
		// equals n and can be compared with expectedRecordCount.
		receivedCount++;

		// send data
		postEvent(Event.GET_VITAL_DATA_OK, resBundle);
	}

	@Override
	protected ErrorInfo handleEvent(Event event, Bundle params) {
		ErrorInfo error = OGSCErrorCode.makeError(0);

		// Each state accepts only the events listed for it; any other event returns error 16 and
		// leaves the state unchanged.
		switch (syncStateHolder.getState()) {
			case SETTING_NOTIFICATION_OF_MESUREMENT:
				switch (event) {
					case SET_NOTIFICATION_OK:
						syncStateHolder.setState(SyncState.SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT);
						break;
					case SET_NOTIFICATION_RETRY:	// need some retry
						syncStateHolder.setState(SyncState.SETTING_NOTIFICATION_OF_MESUREMENT);
						break;
					default:
						error = OGSCErrorCode.makeError(16);
				}
				break;

			case SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT:
				switch (event) {
					case SET_NOTIFICATION_OK:
						syncStateHolder.setState(SyncState.SETTING_NOTIFICATION_OF_RACP);
						break;
					case SET_NOTIFICATION_RETRY:	// need some retry
						syncStateHolder.setState(SyncState.SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT);
						break;
					default:
						error = OGSCErrorCode.makeError(16);
				}
				break;

			case SETTING_NOTIFICATION_OF_RACP:
				switch (event) {
					case SET_NOTIFICATION_OK:
						// Lets later runs of beginVitalData or beginDeviceSetting skip the three
						// notification steps until reset clears it.
						notificationEnabled = true;
						syncStateHolder.setState(SyncState.CHECKING_STORED_RECORD_NUM);
						break;
					case SET_NOTIFICATION_RETRY:	// need some retry
						syncStateHolder.setState(SyncState.SETTING_NOTIFICATION_OF_RACP);
						break;
					default:
						error = OGSCErrorCode.makeError(16);
				}
				break;

			case CHECKING_STORED_RECORD_NUM:
				switch (event) {
					case GLP_CHANGE_RACP:
						// A good count does not move the state here; sendEvent raises
						// GLP_CHECK_STORED_RECORD_NUM_OK, and that second event makes the
						// transition.
						ErrorInfo countResult = parseRecordCount(params);
						if (countResult.isSuccess()) {
							sendEvent(Event.GLP_CHECK_STORED_RECORD_NUM_OK);
						} else {
							notifyError(countResult);
						}
						break;

					case GLP_CHECK_STORED_RECORD_NUM_OK:
						syncStateHolder.setState(SyncState.CHECKING_UNSEND_STORED_RECORD_NUM);
						break;

					default:
						error = OGSCErrorCode.makeError(16);
						break;
				}
				break;

			case CHECKING_UNSEND_STORED_RECORD_NUM:
				switch (event) {
					case GLP_CHANGE_RACP:
						ErrorInfo recordsResult = parseUnsentCountResponse(params.getByteArray("data"));

						if (recordsResult.isSuccess()) {
							sendEvent(Event.GLP_CHECK_UNSEND_STORED_RECORD_NUM_OK);
						} else {
							notifyError(recordsResult);
						}
						break;

					case GLP_CHECK_UNSEND_STORED_RECORD_NUM_OK:
						syncStateHolder.setState(SyncState.CHECKING_FEATURE);
						break;

					default:
						error = OGSCErrorCode.makeError(16);
						break;
				}
				break;

			case CHECKING_FEATURE:
				switch (event) {
					case GLP_CHANGE_FEATURE:
						// feature flags 2byte
						byte[] data = params.getByteArray("data");

						ErrorInfo featureResult = OGSCErrorCode.makeError(0);
						if ((data != null) && (data.length == 2)) {
							// Exactly two bytes are required; their little-endian value replaces
							// featureFlags for the sensor status check in emitRecord.
							featureFlags = DataConvert.byteToUint16(data,
									DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
						} else {
							// data is illegal
							OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "data error");
							featureResult = OGSCErrorCode.makeError(1);
						}

						if (featureResult.isSuccess()) {
							sendEvent(Event.GLP_CHECK_FEATURE_OK);
						} else {
							notifyError(featureResult);
						}
						break;

					case GLP_CHECK_FEATURE_OK:
						syncStateHolder.setState(SyncState.READING_STORED_RECORD);
						break;

					default:
						error = OGSCErrorCode.makeError(16);
						break;
				}
				break;

			case READING_STORED_RECORD:
				switch (event) {
					case GLP_CHANGE_MEASUREMENT:
						// Each half is stored under its sequence and emitRecord posts once the
						// other half is present; a -1 from a rejected half makes emitRecord do
						// nothing.
						emitRecord(storeMeasurement(params));
						break;
					case GLP_CHANGE_MEASUREMENT_CONTEXT:
						emitRecord(storeContext(params));
						break;
					case GLP_CHANGE_RACP:
						byte[] data = params.getByteArray("data");
						ErrorInfo readResult = OGSCErrorCode.makeError(0);
						if (data != null) {
							// Only a four-byte reply with first byte 6 and third byte 1 is
							// accepted; byte 3 then selects the branch, and any other shape is
							// error 18.
							if ((data.length == 4)
									&& (data[0] == 6)
									&& (data[2] == 1)) {
								if (data[3] == 1) {
									// This local shadows the field; this.nextSequence still holds
									// the start sequence that update chose for the read.
									int nextSequence = 0;

									// If every expected record arrived, resume after the highest:
									// expected 4, received 4, lastSequence 14 gives 15.
									if (receivedCount == expectedRecordCount) {
										nextSequence = lastSequence + 1;
									} else if ((lastSequence - expectedRecordCount + 1) == firstSequence) {
										nextSequence = resumeSequence;
									} else if (this.nextSequence != firstSequence) {
										nextSequence = this.nextSequence;
									} else {
										nextSequence = resumeSequence;
									}

									// Clamped so the value saved with putUserValue is never
									// negative, since the fields used may still be -1 when no
									// record was emitted.
									if (nextSequence < 0) {
										nextSequence = 0;
									}
									putUserValue(OCLEquipmentData.EquipmentDataUser.ID1.ordinal(),
											562069505,
											nextSequence);
								} else if (data[3] != 6) {
									// data is illegal
									OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "data error 1 ", data);
									readResult = OGSCErrorCode.makeError(18);
								} else if (expectedRecordCount == 0) {
									putUserValue(OCLEquipmentData.EquipmentDataUser.ID1.ordinal(),
											562069505,
											this.nextSequence);
								} else {
									putUserValue(OCLEquipmentData.EquipmentDataUser.ID1.ordinal(),
											562069505,
											0);
								}
							} else {
								// data is illegal
								OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "data error 2", data);
								readResult = OGSCErrorCode.makeError(18);
							}
						} else {
							// data is illegal
							OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "data error 3", data);
							readResult = OGSCErrorCode.makeError(1);
						}

						// GET_VITAL_DATA_COMPLETED_OK is raised only after the resume value has
						// been stored.
						if (readResult.isSuccess()) {
							sendEvent(Event.GET_VITAL_DATA_COMPLETED_OK);
						} else {
							notifyError(readResult);
						}
						break;
					default:
						error = OGSCErrorCode.makeError(16);
						break;
				}
				break;
			default:
				OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "unknown state");
				error = OGSCErrorCode.makeError(16);
				break;
		}

		return error;
	}

	/**
	 * Runs the base reset first, then returns every counter to -1, clears featureFlags, and
	 * replaces both Bundles so half-received pairs are dropped; clearing notificationEnabled makes
	 * the notification steps run again.
	 */
	@Override
	protected synchronized void reset() {
		super.reset();
		storedRecordCount = -1;
		expectedRecordCount = -1;
		receivedCount = -1;
		nextSequence = -1;
		firstSequence = -1;
		lastSequence = -1;
		resumeSequence = -1;
		notificationEnabled = false;
		featureFlags = 0x0000;

		measurementBundles = new Bundle();
		contextBundles = new Bundle();
	}

	/**
	 * Maps a successful result to the event for its characteristic UUID, with the bytes under
	 * "data"; results for other UUIDs are dropped, and a failed result goes to notifyError without
	 * an event.
	 */
	@Override
	protected void onCharacteristicResult(final BLECharacteristic characteristic, final byte[] data, final ErrorInfo error) {
		Bundle params = new Bundle();
		params.putByteArray("data", data);
		if (error.isSuccess()) {
			if (characteristic.getUuid().compareToIgnoreCase(racpUuid) == 0) {
				postEvent(Event.GLP_CHANGE_RACP, params);
			} else if (characteristic.getUuid().compareToIgnoreCase(glucoseFeatureUuid) == 0) {
				postEvent(Event.GLP_CHANGE_FEATURE, params);
			} else if (characteristic.getUuid().compareToIgnoreCase(glucoseMeasurementUuid) == 0) {
				postEvent(Event.GLP_CHANGE_MEASUREMENT, params);
			} else if (characteristic.getUuid().compareToIgnoreCase(glucoseMeasurementContextUuid) == 0) {
				postEvent(Event.GLP_CHANGE_MEASUREMENT_CONTEXT, params);
			}
		} else {
			notifyError(error);
		}
	}

	/**
	 * Only an error that is not a success is passed on.
	 */
	@Override
	protected void onFailure(final ErrorInfo errInfo) {
		if (!errInfo.isSuccess()) {
			notifyError(errInfo);
		}
	}

	/**
	 * Same notification chain as handleEvent, ending with the stored count check, after which
	 * GET_DEVICE_SETTING_OK is raised and the state stays CHECKING_STORED_RECORD_NUM.
	 */
	@Override
	protected ErrorInfo handleSetupEvent(Event event, Bundle params) {
		ErrorInfo error = OGSCErrorCode.makeError(0);

		switch (setupStateHolder.getState()) {
			case SETTING_NOTIFICATION_OF_MESUREMENT:
				switch (event) {
					case SET_NOTIFICATION_OK:
						setupStateHolder.setState(SetupState.SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT);
						break;
					case SET_NOTIFICATION_RETRY:	// need some retry
						setupStateHolder.setState(SetupState.SETTING_NOTIFICATION_OF_MESUREMENT);
						break;
					default:
						error = OGSCErrorCode.makeError(16);
				}
				break;

			case SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT:
				switch (event) {
					case SET_NOTIFICATION_OK:
						setupStateHolder.setState(SetupState.SETTING_NOTIFICATION_OF_RACP);
						break;
					case SET_NOTIFICATION_RETRY:	// need some retry
						setupStateHolder.setState(SetupState.SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT);
						break;
					default:
						error = OGSCErrorCode.makeError(16);
				}
				break;

			case SETTING_NOTIFICATION_OF_RACP:
				switch (event) {
					case SET_NOTIFICATION_OK:
						notificationEnabled = true;
						setupStateHolder.setState(SetupState.CHECKING_STORED_RECORD_NUM);
						break;
					case SET_NOTIFICATION_RETRY:	// need some retry
						setupStateHolder.setState(SetupState.SETTING_NOTIFICATION_OF_RACP);
						break;
					default:
						error = OGSCErrorCode.makeError(16);
				}
				break;

			case CHECKING_STORED_RECORD_NUM:
				switch (event) {
					case GLP_CHANGE_RACP:
						ErrorInfo countResult = parseRecordCount(params);
						if (countResult.isSuccess()) {
							sendEvent(Event.GET_DEVICE_SETTING_OK);
						} else {
							notifyError(countResult);
						}
						break;
					default:
						error = OGSCErrorCode.makeError(16);
						break;
				}
				break;

			default:
				OGSCLogger.log("OGSCGlpDevice", DebugLog.eLogKind.M, "unknown state");
				error = OGSCErrorCode.makeError(16);
				break;
		}

		return error;
	}

	/**
	 * With notifications already on, starting at CHECKING_STORED_RECORD_NUM skips the three enable
	 * steps; any operation other than GET_DEVICE_SETTING returns error 18 and leaves the state
	 * unchanged.
	 */
	@Override
	protected ErrorInfo beginDeviceSetting() {
		ErrorInfo error = OGSCErrorCode.makeError(0);

		if (getOperation() == Operation.GET_DEVICE_SETTING) {
			if (notificationEnabled) {
				setupStateHolder.setState(SetupState.CHECKING_STORED_RECORD_NUM);
			} else {
				setupStateHolder.setState(SetupState.SETTING_NOTIFICATION_OF_MESUREMENT);
			}
		} else {
			error = OGSCErrorCode.makeError(18);
		}

		return error;
	}

	/**
	 * With notifications already on, a new read also skips the plain stored-count check and starts
	 * at the unsent count, so storedRecordCount comes from an earlier run; a wrong operation
	 * returns error 18.
	 */
	@Override
	protected ErrorInfo beginVitalData() {
		ErrorInfo error = OGSCErrorCode.makeError(0);

		if (getOperation() == Operation.GET_VITAL_DATA) {
			if (notificationEnabled) {
				syncStateHolder.setState(SyncState.CHECKING_UNSEND_STORED_RECORD_NUM);
			} else {
				syncStateHolder.setState(SyncState.SETTING_NOTIFICATION_OF_MESUREMENT);
			}
		} else {
			error = OGSCErrorCode.makeError(18);
		}

		return error;
	}

	/**
	 * Always returns error 16 and changes no state.
	 */
	@Override
	protected ErrorInfo abortOperation() {
		return OGSCErrorCode.makeError(16);
	}

	/**
	 * Expects a Bundle carrying oldState and newState and acts on newState only when both belong
	 * to the same enum; a failed step is passed to notifyError.
	 */
	@Override
	public void update(Observable o, Object obj) {
		super.update(o, obj);
		ErrorInfo error = OGSCErrorCode.makeError(0);

		if (obj instanceof Bundle) {
			Bundle bundle = (Bundle) obj;
			Parcelable oldState = bundle.getParcelable("oldState");
			Parcelable newState = bundle.getParcelable("newState");

			if ((oldState instanceof SetupState) && (newState instanceof SetupState)) {
				switch ((SetupState) newState) {
					case SETTING_NOTIFICATION_OF_MESUREMENT:
						error = enableNotification(glucoseMeasurementUuid);
						break;
					case SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT:
						error = enableNotification(glucoseMeasurementContextUuid);
						break;
					case SETTING_NOTIFICATION_OF_RACP:
						error = enableNotification(racpUuid);
						break;
					case CHECKING_STORED_RECORD_NUM:
						// The setup path always counts all records.
						error = requestRecordCountFrom(0);
						break;

					default:
						break;
				}
				if (!error.isSuccess()) {
					notifyError(error);
				}
			} else if ((oldState instanceof SyncState) && (newState instanceof SyncState)) {
				switch ((SyncState) newState) {
					case SETTING_NOTIFICATION_OF_MESUREMENT:
						error = enableNotification(glucoseMeasurementUuid);
						break;
					case SETTING_NOTIFICATION_OF_MESUREMENT_CONTEXT:
						error = enableNotification(glucoseMeasurementContextUuid);
						break;
					case SETTING_NOTIFICATION_OF_RACP:
						error = enableNotification(racpUuid);
						break;
					case CHECKING_STORED_RECORD_NUM:
						error = requestRecordCountFrom(0);
						break;
					case CHECKING_UNSEND_STORED_RECORD_NUM:
						Bundle params = getUserData(OCLEquipmentData.EquipmentDataUser.ID1.ordinal());
						int recordToRead = -1;
						if (params != null) {
							String valueStr = params.getString("data");
							if (valueStr != null && !valueStr.isEmpty()) {
								// A missing, empty or non-numeric user value leaves -1, which
								// selects reading from the start below.
								try {
									recordToRead = Integer.valueOf(valueStr);
								} catch (NumberFormatException e) {
									recordToRead = -1;
								}
							}
						}
						// A user value of 11 makes the read start at 11 and the count be asked
						// from 10; values outside 1 to 65535 read everything from the start.
						if ((recordToRead > 0) && (recordToRead <= 65535)) {
							nextSequence = recordToRead;
							error = requestRecordCountFrom(recordToRead - 1);
						} else {
							nextSequence = 0;
							error = requestRecordCountFrom(0);
						}
						break;

					case CHECKING_FEATURE:
						// A result for this characteristic is mapped to GLP_CHANGE_FEATURE in
						// onCharacteristicResult.
						BLECharacteristic ch = getCharacteristic(glucoseFeatureUuid, glucoseServiceUuid);
						if (ch != null) {
							error = bleController.readCharacteristic(ch);
						} else {
							error = OGSCErrorCode.makeError(1);
						}
						break;

					case READING_STORED_RECORD:
						// A positive nextSequence writes {1, 3, 1} plus its little-endian bytes,
						// so 11 gives {1, 3, 1, 0x0B, 0x00}; 0 writes {1, 1} for all records.
						int targetSequence = nextSequence;

						byte[] cmd;
						// check max
						if (targetSequence > 65535) {
							error = OGSCErrorCode.makeError(2);
						} else {
							if (targetSequence > 0) {
								cmd = new byte[] {1, 3, 1, 0, 0};
								System.arraycopy(DataConvert.uint16ToByte(targetSequence,
										DataConvert.DataConvertByteOrder.LITTLE_ENDIAN), 0, cmd, 3, 2);
							} else {
								cmd = new byte[] {1, 1};
							}

							error = writeControlPoint(racpUuid, cmd);
							// receivedCount restarts at 0 here even when the write reports an
							// error, so emitRecord counts from zero for this read.
							receivedCount = 0;
						}
						break;

					default:
						break;
				}
				if (!error.isSuccess()) {
					notifyError(error);
				}
			}
		}
	}
}
