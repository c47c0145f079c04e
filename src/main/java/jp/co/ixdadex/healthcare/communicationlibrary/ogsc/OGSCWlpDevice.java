/*
 * Runs one reading session on a wellness-link device as a chain of states held in a StateHolder.
 * Entering a state runs update, which starts that state's BLE request. Each reply comes back
 * through onCharacteristicResult, is posted as an event, and handleEvent then moves to the next
 * state. After beginSession loads the tables, notifications are enabled and the index is read and
 * checked. Next, each selected user's unsent records are read oldest first and converted. Last,
 * the edited and resealed index is written back in 16-byte chunks. The read queue, read buffer,
 * index bytes and write offset are shared by these steps and cleared by reset.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Observable;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEErrorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEService;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.settings.JsonSettingsLoader;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.settings.SysFileReader;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * Session of a wellness-link device: its memory is read and written over one characteristic of
 * the wellness-link service and laid out as the model's tables say (OGSCMemoryMapAnalyzer).
 * <p>
 * The tables are read from the folder given in the start parameter "configDir": a ".sys" file
 * with a [memory_map] section and SettingReadIndex.json, SettingWriteIndex.json,
 * VitalDataIndexes.json, OtherInfo.json (UTF-16). Besides the analyzer's keys, the memory map
 * names where the index is ("index_address"), where each vital data's records are
 * ("index_N_data_address", "index_N_data_size" bytes a record) and where the 14 seed bytes sit in
 * the index ("seed_byte_offset_in_read").
 * </p>
 * Transport on the memory characteristic: a read is the write {1, address (2 bytes, big-endian),
 * length}; the device notifies {1, address, n, n bytes} until the length is served. A write is
 * {2, address, n, n bytes} (n up to 16), answered by the notification {2, address, n}.
 */
public final class OGSCWlpDevice extends BaseReadingSession {
    private static final String TAG = "OGSCWlpDevice";
    /** Memory characteristic of the wellness-link service. */
    static final UUID MEMORY_CHARACTERISTIC = UUID.fromString("6b3f0002-2c51-4e8a-b7d2-91c0e4a5f360");
    /**
     * First byte of every memory frame, sent and echoed back by the device; onCharacteristicResult
     * uses it to tell read data from a write acknowledgement.
     */
    private static final int OP_READ = 1;
    private static final int OP_WRITE = 2;
    /**
     * Largest payload of one write frame: writeNext splits the index into pieces of this size, so
     * 40 bytes go out as 16, 16 and 8.
     */
    private static final int CHUNK = 16;
    /** Error code of an index whose data pointers or unsent counts fail their parity. */
    static final int PARITY_ERROR = 8;

    /**
     * Parcelable because StateHolder passes the old and new state in a Bundle. States are parceled
     * by ordinal, so reordering the constants changes what a parceled value means.
     */
    protected enum WlpState implements Parcelable {
        NONE, SETTING_NOTIFICATION, READING_INDEX, READING_RECORDS, WRITING_INDEX;

        public static final Creator<WlpState> CREATOR = new Creator<WlpState>() {
            public WlpState createFromParcel(Parcel in) {
                return WlpState.values()[in.readInt()];
            }

            public WlpState[] newArray(int size) {
                return new WlpState[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(ordinal());
        }
    }

    /** One memory area to read: a record of a user's vital data, or the index. */
    private static final class Area {
        final int address;
        final int length;
        /**
         * user and vitalDataId are both 0 for the index area; for a record they give the user key
         * convertRecord sends it under and the vital data whose table converts it.
         */
        final int user;
        final int vitalDataId;

        Area(int address, int length, int user, int vitalDataId) {
            this.address = address;
            this.length = length;
            this.user = user;
            this.vitalDataId = vitalDataId;
        }
    }

    /**
     * This session observes the holder itself, so every setState, even to the same state, runs
     * update synchronously on the calling thread.
     */
    private final StateHolder<WlpState> state = new StateHolder<>(WlpState.NONE);
    /**
     * Built by loadTables; it holds the tables, the seed bytes and the parity count of the last
     * checked index.
     */
    private OGSCMemoryMapAnalyzer analyzer = null;
    private Bundle memoryMap = null;
    /**
     * Long-form service UUID unless beginSession finds the short form on the device.
     */
    private String serviceUuid = BLEUuids.Service.IXDADEX_WELLNESS_LINK.toString();
    /**
     * The index as read; updateIndex replaces it with the edited, resealed copy that writeNext
     * sends.
     */
    private byte[] indexData = null;
    /**
     * Areas still to read, in order; readNext always takes from the front.
     */
    private final ArrayList<Area> pendingReads = new ArrayList<>();
    private Area currentRead = null;
    /**
     * Sized to the current area; onCharacteristicResult places each fragment by its address, and
     * readFilled counts the bytes received.
     */
    private byte[] readBuffer = null;
    private int readFilled = 0;
    /**
     * Offset in indexData of the next chunk to write.
     */
    private int writeOffset = 0;

    protected OGSCWlpDevice(OHQDevice device) {
        super(device);
        // Registering here is what makes each state transition run update.
        state.addObserver(this);
    }

    //------------------------------------------------------------------
    // tables
    //------------------------------------------------------------------

    private ErrorInfo loadTables(String folder) {
        // Fails with detail code 15 when no folder is given or its .sys file yields no memory map;
        // the JSON tables are loaded only after that check passes.
        analyzer = new OGSCMemoryMapAnalyzer();
        if (folder == null || !analyzer.setMemoryMap(SysFileReader.readSysFile(folder))) {
            OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "no memory map in ", folder);
            return OGSCErrorCode.makeError(15);
        }
        JsonSettingsLoader loader = new JsonSettingsLoader();
        // Loader kinds 0 to 3 fill the four table bundles; formatVersion falls back to 1 when the
        // settings lack it.
        analyzer.userDataBundle = loader.loadSettingsFromDirectory(folder, 0);
        analyzer.userSettingBundle = loader.loadSettingsFromDirectory(folder, 1);
        analyzer.vitalDataIndexBundle = loader.loadSettingsFromDirectory(folder, 2);
        analyzer.settings = loader.loadSettingsFromDirectory(folder, 3);
        analyzer.formatVersion = analyzer.settings.getInt("formatVersion", 1);
        memoryMap = analyzer.getMemoryMap();
        return OGSCErrorCode.makeError(0);
    }

    private int mapInt(String key) {
        // A missing key gives -1, so checkIndex's sign checks skip any vital data whose address or
        // pointer is not configured.
        return OGSCMemoryMapAnalyzer.getStringAsInt(memoryMap, key, -1);
    }

    /** Index length: unsent area + offset of the last setting block in words * word size + its size. */
    private int indexLength() {
        int blockNum = mapInt("index_setting_info_num_of_blocks");
        int wordSize = OGSCMemoryMapAnalyzer.getStringAsInt(memoryMap, "word_size_in_bytes", 2);
        // For example, a 4-byte unsent area, a last block at word offset 10 with 2-byte words and
        // a block size of 8 give 4 + 20 + 8 = 32 bytes.
        return mapInt("index_setting_pointer_unsend_size")
                + mapInt(String.format(Locale.US, "index_setting_info_block_%d_address_offset", blockNum)) * wordSize
                + mapInt(String.format(Locale.US, "index_setting_info_block_%d_size", blockNum));
    }

    //------------------------------------------------------------------
    // session hooks
    //------------------------------------------------------------------

    @Override
    protected ErrorInfo beginSession() {
        // A missing configDir reaches loadTables as null, and the session does not start.
        ErrorInfo error = loadTables(parameters.getString("configDir"));
        if (!error.isSuccess()) {
            return error;
        }
        // A device that exposes the short-form service UUID is addressed through it; otherwise the
        // long form set at construction stays.
        BLEService[] shortForm = device.getServices(new UUID[]{BLEUuids.Service.IXDADEX_WELLNESS_LINK_SHORT});
        if (shortForm != null && shortForm.length > 0) {
            serviceUuid = BLEUuids.Service.IXDADEX_WELLNESS_LINK_SHORT.toString();
        }
        // Entering this state makes update ask for notifications on the memory characteristic; a
        // failure there goes to notifyError, not to this return value.
        state.setState(WlpState.SETTING_NOTIFICATION);
        return OGSCErrorCode.makeError(0);
    }

    @Override
    protected ErrorInfo handleEvent(Event event, Bundle data) {
        ErrorInfo error = OGSCErrorCode.makeError(0);
        // Each state accepts only the event its pending request produces; any other event yields
        // detail code 16.
        switch (state.getState()) {
            case SETTING_NOTIFICATION:
                if (event == Event.SET_NOTIFICATION_OK) {
                    state.setState(WlpState.READING_INDEX);
                } else if (event == Event.SET_NOTIFICATION_RETRY) {
                    state.setState(WlpState.SETTING_NOTIFICATION);
                } else {
                    error = OGSCErrorCode.makeError(16);
                }
                break;
            case READING_INDEX:
                if (event == Event.WLP_MEMORY_READ) {
                    // checkIndex queues the records and moves on to READING_RECORDS by itself.
                    checkIndex(data.getByteArray("data"));
                } else {
                    error = OGSCErrorCode.makeError(16);
                }
                break;
            case READING_RECORDS:
                if (event == Event.WLP_MEMORY_READ) {
                    // A record that fails conversion is only logged, and reading goes on with the
                    // next area.
                    convertRecord(data.getByteArray("data"));
                    readNext();
                } else {
                    error = OGSCErrorCode.makeError(16);
                }
                break;
            case WRITING_INDEX:
                if (event == Event.WLP_MEMORY_WRITTEN) {
                    // Each write acknowledgement sends the next chunk until the whole index is
                    // written.
                    writeNext();
                } else {
                    error = OGSCErrorCode.makeError(16);
                }
                break;
            default:
                error = OGSCErrorCode.makeError(16);
                break;
        }
        return error;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The base class sees every notification first; only Bundles whose newState is a WlpState
        // are handled here.
        super.update(observable, data);
        if (!(data instanceof Bundle)) {
            return;
        }
        Parcelable newState = ((Bundle) data).getParcelable("newState");
        if (!(newState instanceof WlpState)) {
            return;
        }
        ErrorInfo error = OGSCErrorCode.makeError(0);
        switch ((WlpState) newState) {
            case SETTING_NOTIFICATION:
                error = setNotification(MEMORY_CHARACTERISTIC.toString(), serviceUuid, true);
                break;
            case READING_INDEX:
                pendingReads.clear();
                // The index is read as a single area of indexLength bytes at index_address, with
                // user and vital data 0.
                pendingReads.add(new Area(mapInt("index_address"), indexLength(), 0, 0));
                readNext();
                break;
            case READING_RECORDS:
                readNext();
                break;
            case WRITING_INDEX:
                writeOffset = 0;
                writeNext();
                break;
            default:
                break;
        }
        // Only setNotification can fail in this switch; read and write requests report their own
        // failures.
        if (!error.isSuccess()) {
            notifyError(error);
        }
    }

    /** Checks the index read, then queues the unsent records of the selected users. */
    private void checkIndex(byte[] data) {
        // Kept so updateIndex can edit it and failWithMonitor can attach it.
        indexData = data;
        int seedOffset = mapInt("seed_byte_offset_in_read");
        // The seed bytes are copied only when the configured offset lies wholly inside the read;
        // otherwise the analyzer keeps its current seed, which sealBlocks uses later.
        if (seedOffset >= 0 && seedOffset + analyzer.seedBytes.length <= data.length) {
            System.arraycopy(data, seedOffset, analyzer.seedBytes, 0, analyzer.seedBytes.length);
        }
        ErrorInfo error = analyzer.applyIndexSettings(data);
        // A parity failure in the data pointers or unsent counts ends the session even when
        // applying the index settings succeeded.
        if (error.isSuccess() && analyzer.parityErrorCount > 0) {
            error = OGSCErrorCode.makeError(PARITY_ERROR);
        }
        if (!error.isSuccess()) {
            // After a failed check, no records are read and nothing is written back.
            failWithMonitor(error);
            return;
        }
        // A vital data of a selected user is queued only when its unsent count, latest pointer,
        // ring size, address and record size are all usable.
        for (Integer user : userIds) {
            for (Integer id : analyzer.getVitalDataIds(user)) {
                int unsent = analyzer.getUnsendNum(id, data);
                int latest = analyzer.getDataPointerValue(id, data);
                int min = mapInt(String.format(Locale.US, "index_%d_data_pointer_min", id));
                // Pointer values run from min to max inclusive, so the ring has max - min + 1
                // slots.
                int slots = mapInt(String.format(Locale.US, "index_%d_data_pointer_max", id)) - min + 1;
                int address = mapInt(String.format(Locale.US, "index_%d_data_address", id));
                int size = mapInt(String.format(Locale.US, "index_%d_data_size", id));
                if (unsent <= 0 || latest < 0 || slots <= 0 || address < 0 || size <= 0) {
                    continue;
                }
                // oldest unsent record first; the ring wraps from max back to min
                for (int back = Math.min(unsent, slots) - 1; back >= 0; back--) {
                    // Example: min 1, max 10 (10 slots), latest 3 and 4 unsent. back runs 3, 2, 1,
                    // 0, so the first slot is 3 - 1 - 3 = -1, wrapped to 9, then 0, 1 and 2. These
                    // are read at address + slot * size. The double modulo keeps negative
                    // differences in range, and more unsent records than slots reads each slot
                    // once.
                    int slot = ((latest - min - back) % slots + slots) % slots;
                    pendingReads.add(new Area(address + slot * size, size, user, id));
                }
            }
        }
        // Entering READING_RECORDS starts on the queue; with nothing queued, readNext goes
        // straight to updateIndex.
        state.setState(WlpState.READING_RECORDS);
    }

    private void convertRecord(byte[] data) {
        // The conversion table is the vitalDataIndexN bundle of the vital data this record was
        // queued for.
        Bundle map = analyzer.vitalDataIndexBundle.getBundle(
                String.format(Locale.US, "vitalDataIndex%d", currentRead.vitalDataId));
        Bundle vitalData = analyzer.convertVitalData(map, data, null);
        if (vitalData == null) {
            OGSCLogger.logWarning(TAG, DebugLog.eLogKind.M, "record not converted: ", DataConvert.byteToHexString(data));
            return;
        }
        Bundle send = new Bundle();
        // Sent under the user number as a string key, one record per event.
        send.putBundle(Integer.toString(currentRead.user), vitalData);
        sendEvent(Event.GET_VITAL_DATA_OK, send);
    }

    /** Reads the next queued area; with none left, updates the index and writes it back. */
    private void readNext() {
        if (pendingReads.isEmpty()) {
            // The state check lets an empty queue start the write-back only in READING_RECORDS.
            if (state.getState() == WlpState.READING_RECORDS) {
                updateIndex();
            }
            return;
        }
        // The area leaves the queue before its request is sent; currentRead identifies it when the
        // data returns.
        currentRead = pendingReads.remove(0);
        readBuffer = new byte[currentRead.length];
        readFilled = 0;
        // Frame {1, address high byte, address low byte, length}: the address is cut to 16 bits
        // and the length to one byte.
        ErrorInfo error = sendMemoryRequest(new byte[]{OP_READ, (byte) (currentRead.address >> 8),
                (byte) currentRead.address, (byte) currentRead.length});
        if (!error.isSuccess()) {
            notifyError(error);
        }
    }

    private void updateIndex() {
        // User settings are taken from the index as read, before any edit.
        Bundle users = analyzer.convertUserData(indexData);
        for (String user : users.keySet()) {
            putUserSettings(user, users.getBundle(user));
        }
        // Edits go to a copy, so on failure indexData stays as read for failWithMonitor's checksum
        // dump.
        byte[] updated = indexData.clone();
        Bundle deviceSettings = parameters.getBundle("deviceSettings");
        ErrorInfo error = OGSCErrorCode.makeError(0);
        // Device settings are optional; without them only the unsent counts of the selected users
        // change.
        if (deviceSettings != null) {
            error = analyzer.setDeviceSettings(updated, deviceSettings);
        }
        if (error.isSuccess()) {
            error = analyzer.clearUnsendNumbers(updated, userIds);
        }
        if (!error.isSuccess()) {
            failWithMonitor(error);
            return;
        }
        // Sealing must come after every edit, because the checksums cover the edited bytes.
        sealBlocks(updated);
        indexData = updated;
        state.setState(WlpState.WRITING_INDEX);
    }

    /** Recomputes the checksum and check byte of each checked setting block after a write. */
    private void sealBlocks(byte[] data) {
        int blockNum = mapInt("index_setting_info_num_of_blocks");
        int unsendSize = mapInt("index_setting_pointer_unsend_size");
        int wordSize = OGSCMemoryMapAnalyzer.getStringAsInt(memoryMap, "word_size_in_bytes", 2);
        byte[] seed = analyzer.seedBytes;
        // Covers blocks 1 to blockNum - 1; the last two bytes of each block are its checksum and
        // check byte.
        for (int block = 1; block < blockNum; block++) {
            int start = unsendSize + mapInt(String.format(Locale.US, "index_setting_info_block_%d_address_offset", block)) * wordSize;
            int size = mapInt(String.format(Locale.US, "index_setting_info_block_%d_size", block));
            byte sum = 0;
            // The checksum is the byte sum, modulo 256, of all bytes but the last two: a block of
            // size 6 sums its first 4 bytes into byte 4 and puts the check byte at byte 5.
            for (int i = start; i < start + size - 2; i++) {
                sum += data[i];
            }
            data[start + size - 2] = sum;
            // The check byte combines seed bytes 7 to 10 with the inverted sum; the cast keeps
            // only the low 8 bits.
            data[start + size - 1] = (byte) (seed[7] ^ seed[8] ^ seed[9] ^ seed[10] ^ ~sum);
        }
    }

    private void writeNext() {
        // The session completes only after the last chunk is acknowledged, since each
        // acknowledgement calls writeNext again.
        if (writeOffset >= indexData.length) {
            dispatchEvent(Event.GET_VITAL_DATA_COMPLETED_OK);
            return;
        }
        int n = Math.min(CHUNK, indexData.length - writeOffset);
        // Chunks go to consecutive addresses from index_address, so the index lands where it was
        // read from.
        int address = mapInt("index_address") + writeOffset;
        byte[] frame = new byte[4 + n];
        frame[0] = OP_WRITE;
        frame[1] = (byte) (address >> 8);
        frame[2] = (byte) address;
        frame[3] = (byte) n;
        System.arraycopy(indexData, writeOffset, frame, 4, n);
        // Advanced before sending, so the acknowledgement's writeNext starts at the next chunk.
        writeOffset += n;
        ErrorInfo error = sendMemoryRequest(frame);
        if (!error.isSuccess()) {
            notifyError(error);
        }
    }

    private ErrorInfo sendMemoryRequest(byte[] frame) {
        BLECharacteristic ch = findCharacteristic(MEMORY_CHARACTERISTIC.toString(), serviceUuid);
        if (ch == null) {
            // Detail code 1 when findCharacteristic finds no memory characteristic on the chosen
            // service.
            return OGSCErrorCode.makeError(1);
        }
        // Device replies come back as notifications, which onCharacteristicResult handles.
        return bleController.writeCharacteristic(ch, frame, OHQDevice.WRITE_TYPE_DEFAULT);
    }

    /** Ends with an analyzer error, its monitor counts attached as the error record. */
    private void failWithMonitor(ErrorInfo error) {
        OgscRecordBuilder record = new OgscRecordBuilder();
        record.deviceName = String.valueOf(device.getLocalName());
        record.errorCode = error.getErrorCode();
        // The parity count and the unsent bytes' hex from the last index check are always
        // attached.
        record.monitorErrors.parityError = analyzer.parityErrorCount;
        record.monitorErrors.parityErrorBinary = analyzer.unsendHexStr;
        // Checksum details, with the whole index as hex, are added only for detail codes 10 and
        // 17; full codes are compared, module included.
        if (error.getErrorCode() == OGSCErrorCode.makeError(10).getErrorCode()
                || error.getErrorCode() == OGSCErrorCode.makeError(17).getErrorCode()) {
            record.monitorErrors.checkSumError = 1;
            record.monitorErrors.checkSumErrorBinary.add(DataConvert.byteToHexString(indexData));
        }
        // a BLEErrorInfo with the same code keeps the record for the caller's upload
        BLEErrorInfo tracked = new BLEErrorInfo(error.getErrorCode(), 0);
        tracked.setComTracking(record.toBQRecord(), TAG);
        notifyError(tracked);
    }

    @Override
    protected void onCharacteristicResult(BLECharacteristic characteristic, byte[] value, ErrorInfo error) {
        // A failed BLE operation ends the session through notifyError.
        if (!error.isSuccess()) {
            notifyError(error);
            return;
        }
        // Values from other characteristics, and frames shorter than the 4-byte header, are
        // ignored.
        if (characteristic.getUuid().compareToIgnoreCase(MEMORY_CHARACTERISTIC.toString()) != 0
                || value == null || value.length < 4) {
            return;
        }
        // Byte 3 is the payload length, read as unsigned.
        int n = value[3] & 0xFF;
        if (value[0] == OP_READ && currentRead != null && value.length >= 4 + n) {
            // Fragments are placed by their address relative to the area's start, so a read may
            // arrive in any number of notifications; a fragment falling outside the buffer is
            // dropped.
            int at = (((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) - currentRead.address;
            if (at < 0 || at + n > readBuffer.length) {
                return;
            }
            System.arraycopy(value, 4, readBuffer, at, n);
            readFilled += n;
            // Once the counted bytes reach the area's length, a copy is posted, so the handler
            // never holds the buffer that readNext replaces for the next area.
            if (readFilled >= readBuffer.length) {
                Bundle b = new Bundle();
                b.putByteArray("data", Arrays.copyOf(readBuffer, readBuffer.length));
                postEvent(Event.WLP_MEMORY_READ, b);
            }
        } else if (value[0] == OP_WRITE) {
            // Write acknowledgements carry no data; the event only lets writeNext send the next
            // chunk.
            postEvent(Event.WLP_MEMORY_WRITTEN, null);
        }
    }

    @Override
    protected synchronized void reset() {
        // After the base state is reset, the queue, current area and index are cleared, so a later
        // session starts with nothing queued.
        super.reset();
        pendingReads.clear();
        currentRead = null;
        indexData = null;
    }
}
