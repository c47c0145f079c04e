// Stand-in for a body-composition scale on the wellness-link service: a 768-byte memory image laid
// out as the model's memory map says (src/main/assets/wlp/Viva), served over the memory
// characteristic: a read request {1, address, length} is answered by notifications
// {1, address, n, bytes} of up to 16 bytes; a write {2, address, n, bytes} is stored and
// acknowledged by the notification {2, address, n}.
package standins.health;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;

public class BodyCompositionScaleStandIn extends HealthDeviceStandIn {
    public static final UUID MEMORY = UUID.fromString("6b3f0002-2c51-4e8a-b7d2-91c0e4a5f360");
    private static final int SLOTS = 10;
    private static final int RECORD = 11;

    /** The device memory: index (unsent area, settings block, seed block), then the record rings. */
    public final byte[] memory = new byte[768];
    private final int[] written = new int[5];

    public BodyCompositionScaleStandIn(String name, String address, byte[] seed) {
        super(name, address, BLEUuids.Service.IXDADEX_WELLNESS_LINK, BLEUuids.Service.IXDADEX_WELLNESS_LINK);
        System.arraycopy(seed, 0, memory, 46, 14);
        characteristic(MEMORY, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        sealSettings();
    }

    @Override
    int[] sequenceNumbers() {
        return Arrays.copyOfRange(written, 1, 5);
    }

    /** Stores a weight reading (in 0.01 kg) of a user as an unsent record. */
    public void addReading(int user, int weight, String date) {
        int slot = written[user] % SLOTS;
        int at = 256 + 128 * (user - 1) + slot * RECORD;
        int year = Integer.parseInt(date.substring(0, 4));
        byte[] rec = {(byte) (weight >> 8), (byte) weight, (byte) (year >> 8), (byte) year,
                (byte) Integer.parseInt(date.substring(4, 6)), (byte) Integer.parseInt(date.substring(6, 8)),
                (byte) Integer.parseInt(date.substring(8, 10)), (byte) Integer.parseInt(date.substring(10, 12)),
                (byte) Integer.parseInt(date.substring(12, 14)), (byte) (written[user] >> 8), (byte) written[user]};
        System.arraycopy(rec, 0, memory, at, RECORD);
        written[user]++;
        int unsent = Math.min(SLOTS, field(4 * (user - 1) + 2) + 1);
        putField(4 * (user - 1), (written[user] % SLOTS) | (written[user] >= SLOTS ? 0x4000 : 0));
        putField(4 * (user - 1) + 2, unsent);
    }

    /** Stores a user's settings: height in 0.1 cm, gender 1/2, date of birth. */
    public void setUser(int user, int height, int gender, int year, int month, int day) {
        int b = 16 + 7 * (user - 1);
        byte[] v = {(byte) (height >> 8), (byte) height, (byte) gender, (byte) (year >> 8), (byte) year,
                (byte) month, (byte) day};
        System.arraycopy(v, 0, memory, b, v.length);
        sealSettings();
    }

    public int field(int address) {
        return ((memory[address] & 0xFF) << 8 | (memory[address + 1] & 0xFF)) & 0x3FFF;
    }

    /** A 16-bit index field with its top bit set for even parity. */
    private void putField(int address, int value) {
        int v = value & 0x7FFF;
        if (Integer.bitCount(v) % 2 != 0) {
            v |= 0x8000;
        }
        memory[address] = (byte) (v >> 8);
        memory[address + 1] = (byte) v;
    }

    /** Checksum of the settings block (byte sum) and its check byte (seed XOR inverted sum). */
    private void sealSettings() {
        byte sum = 0;
        for (int i = 16; i < 44; i++) {
            sum += memory[i];
        }
        memory[44] = sum;
        memory[45] = (byte) (memory[46 + 7] ^ memory[46 + 8] ^ memory[46 + 9] ^ memory[46 + 10] ^ ~sum);
    }

    @Override
    boolean onWrite(UUID characteristic, byte[] frame) {
        if (!characteristic.equals(MEMORY) || frame.length < 4) {
            return false;
        }
        int address = (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF);
        int length = frame[3] & 0xFF;
        if (address + length > memory.length) {
            return false;
        }
        if (frame[0] == 1) {
            for (int done = 0; done < length; done += 16) {
                int n = Math.min(16, length - done);
                byte[] out = new byte[4 + n];
                out[0] = 1;
                out[1] = (byte) ((address + done) >> 8);
                out[2] = (byte) (address + done);
                out[3] = (byte) n;
                System.arraycopy(memory, address + done, out, 4, n);
                send(MEMORY, out);
            }
            return true;
        }
        if (frame[0] == 2 && frame.length == 4 + length) {
            System.arraycopy(frame, 4, memory, address, length);
            send(MEMORY, new byte[]{2, frame[1], frame[2], frame[3]});
            return true;
        }
        return false;
    }
}
