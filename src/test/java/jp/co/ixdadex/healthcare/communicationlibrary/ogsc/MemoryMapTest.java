/*
 * Writes a two-user scale's settings into a temporary folder: a Shift_JIS sys file and four UTF-16
 * JSON tables. It loads them into OGSCMemoryMapAnalyzer and runs the analyzer over a hand-made
 * index buffer. The sys file's memory_map lays out each user's part of the unsend area. The read
 * and write tables give the byte offsets of height, gender and birth date, and the vital table
 * gives record offsets. OtherInfo supplies the format version and exempts block 2 from checksum
 * checks. Every test starts from the sealed index built in setUp, and tests that must leave it
 * unchanged work on clones.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.settings.JsonSettingsLoader;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.settings.SysFileReader;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.unit.UnitConverter;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A two-user scale: index data = 8-byte unsend area (per user a data pointer and an unsent
 * count, top bit even parity), block 1 (height, gender, gender 2, checksum, check byte) and
 * block 2 (birth date). Records are 8 bytes: year, month, day, hour, minute, weight (0.1 kg).
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryMapTest {

    /**
     * user(1, 0) and user(2, 4) place each user's data pointer and unsent count 4 bytes apart in
     * the 8-byte unsend area.
     */
    private static final String SYS = "; memory map / \u4f53\u7d44\u6210\u8a08\n[info]\nmodel=\u4f53\u7d44\u6210\u8a08\n[memory_map]\n"
            + "word_size_in_bytes=2\nindex_setting_pointer_unsend_size=8\nindex_setting_info_num_of_blocks=2\n"
            + "index_setting_info_block_1_size=6\nindex_setting_info_block_1_address_offset=0\n"
            + "index_setting_info_block_2_size=4\nindex_setting_info_block_2_address_offset=3\n"
            + user(1, 0) + user(2, 4);
    /**
     * Read offsets count from the start of the index buffer: height at bytes 8-9, gender at 10,
     * birth year at 14-15, month at 16 and day at 17. The convert table maps a raw gender 2 to
     * "1".
     */
    private static final String READ = "{\"user0\": {\"height\": {\"value\": {\"addressOffset\": 8, \"size\": 2}, \"index\": -1, \"unit\": \"0511\"},"
            + " \"gender\": {\"value\": {\"addressOffset\": 10, \"size\": 1}, \"convert\": {\"2\": \"1\"}},"
            + " \"birth\": {\"dataType\": 10, \"value\": {\"year\": {\"addressOffset\": 14, \"size\": 2},"
            + " \"month\": {\"addressOffset\": 16, \"size\": 1}, \"day\": {\"addressOffset\": 17, \"size\": 1}}}}}";
    /**
     * Write offsets differ from the read ones. Height is checked against 500..2500, and month and
     * day share the two bytes at offset 8: month as 8 bits starting at bit 8, day as 8 bits with
     * no start bit given.
     */
    private static final String WRITE = "{\"user0\": {\"height\": {\"value\": {\"addressOffset\": 4, \"size\": 2,"
            + " \"minValue\": 500, \"maxValue\": 2500, \"outOfRangeAct\": 3}, \"index\": -1, \"unit\": \"0511\"},"
            + " \"birth\": {\"dataType\": 10, \"value\": {\"year\": {\"addressOffset\": 7, \"size\": 2},"
            + " \"month\": {\"addressOffset\": 8, \"size\": 2, \"startBit\": 8, \"bitSize\": 8},"
            + " \"day\": {\"addressOffset\": 8, \"size\": 2, \"bitSize\": 8}}}}}";
    /**
     * Both users share one record layout; only the userID, 0 or 1, differs.
     */
    private static final String VITAL = "{\"vitalDataIndex1\": " + vital(0) + ", \"vitalDataIndex2\": " + vital(1) + "}";
    /**
     * Listing block 2 under ignoreCheckSumBlocks is why seal covers only block 1.
     */
    private static final String OTHER = "{\"formatVersion\": 1, \"byteOrder\": 0, \"ignoreCheckSumBlocks\": [2]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private OGSCMemoryMapAnalyzer analyzer;
    private byte[] index;

    /**
     * Builds one user's memory_map keys. The argument at is the byte offset of the user's data
     * pointer, and the unsent count sits 2 bytes after it for both reading and writing. Pointers
     * range over 0..19, and the correction of -1 means a stored 3 reads as 2.
     */
    private static String user(int n, int at) {
        String p = "index_" + n + "_";
        return p + "data_pointer_byte_offset_in_read=" + at + "\n" + p + "data_pointer_bit_layout=E000000000111111\n"
                + p + "data_pointer_latest_pos_correction=-1\n" + p + "data_pointer_max=19\n" + p + "data_pointer_min=0\n"
                + p + "num_of_unsend_byte_offset_in_read=" + (at + 2) + "\n" + p + "num_of_unsend_byte_offset_in_write=" + (at + 2)
                + "\n" + p + "num_of_unsend_bit_layout=E000000000011111\n" + p + "num_of_unsend_clear_value=0000\n";
    }

    private static String vital(int user) {
        return "{\"userID\": " + user + ", \"startDate\": {\"year\": {\"addressOffset\": 0, \"size\": 2},"
                + " \"month\": {\"addressOffset\": 2}, \"day\": {\"addressOffset\": 3}, \"hour\": {\"addressOffset\": 4},"
                + " \"minute\": {\"addressOffset\": 5}}, \"measurementData\": {\"Weight\": {\"value\": {\"addressOffset\": 6,"
                + " \"size\": 2}, \"index\": -1, \"unit\": \"06C3\"}}}";
    }

    /**
     * The charset decides the bytes on disk, so the readers are exercised on Shift_JIS and UTF-16
     * input.
     */
    private void write(String name, String text, String charset) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(Charset.forName(charset)));
    }

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("scale");
        write("scale.sys", SYS, "Shift_JIS");
        write("SettingReadIndex.json", READ, "UTF-16");
        write("SettingWriteIndex.json", WRITE, "UTF-16");
        write("VitalDataIndexes.json", VITAL, "UTF-16");
        write("OtherInfo.json", OTHER, "UTF-16");
        JsonSettingsLoader loader = new JsonSettingsLoader();
        analyzer = new OGSCMemoryMapAnalyzer();
        // setMemoryMap must succeed before any index is applied. The four
        // loadSettingsFromDirectory calls pick the read, write, vital and other tables by their
        // second argument, 0 to 3; userSettingBundle gets the write table, as maxValue 2500 shows
        // later.
        assertTrue(analyzer.setMemoryMap(SysFileReader.readSysFile(dir.getPath())));
        analyzer.userDataBundle = loader.loadSettingsFromDirectory(dir.getPath(), 0);
        analyzer.userSettingBundle = loader.loadSettingsFromDirectory(dir.getPath(), 1);
        analyzer.vitalDataIndexBundle = loader.loadSettingsFromDirectory(dir.getPath(), 2);
        analyzer.settings = loader.loadSettingsFromDirectory(dir.getPath(), 3);
        analyzer.formatVersion = analyzer.settings.getInt("formatVersion");
        // Only bytes 7 to 10 are non-zero, and they are the same four values that seal XORs.
        analyzer.seedBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0x11, 0x22, 0x44, (byte) 0x88, 0, 0, 0};
        // user 1: pointer 3, 2 unsent (0x8002: parity bit set); user 2: pointer 5, 1 unsent (0x8001)
        // block 1: height 170.5 cm, gender 2, user 2 gender 1, checksum, check byte; block 2: 1985-04-12
        index = new byte[]{0, 3, (byte) 0x80, 2, 0, 5, (byte) 0x80, 1,
                0x06, (byte) 0xA9, 2, 1, 0, 0, 0x07, (byte) 0xC1, 4, 12};
        // Sealing comes last so the checksum covers the final contents of block 1; any later edit
        // to bytes 8 to 13 breaks it.
        seal(index);
    }

    /** Sets block 1's checksum and check byte (seed 7..10 XOR the inverted checksum). */
    private static void seal(byte[] data) {
        // Worked example: 0x06 + 0xA9 + 2 + 1 = 178 = 0xB2. The seeds XOR to 0xFF, and ~0xB2 cast
        // to a byte is 0x4D, so the check byte is 0xFF ^ 0x4D = 0xB2. The byte casts keep only the
        // low 8 bits, so larger sums wrap.
        data[12] = (byte) (data[8] + data[9] + data[10] + data[11]);
        data[13] = (byte) (0x11 ^ 0x22 ^ 0x44 ^ 0x88 ^ ~data[12]);
    }

    @Test
    public void settingsTablesAreReadIntoBundles() throws Exception {
        // readSysFile groups keys under their [section] header, giving one Bundle per section.
        Bundle sys = SysFileReader.readSysFile(dir.getPath());
        assertEquals("\u4f53\u7d44\u6210\u8a08", sys.getBundle("info").getString("model"));
        assertEquals("E000000000111111", sys.getBundle("memory_map").getString("index_2_data_pointer_bit_layout"));
        Bundle height = analyzer.userSettingBundle.getBundle("user0").getBundle("height");
        assertEquals(2500, height.getBundle("value").getInt("maxValue"));
        assertEquals("0511", height.getString("unit"));
        assertEquals(Arrays.asList(2), analyzer.settings.getIntegerArrayList("ignoreCheckSumBlocks"));
        assertEquals(1, analyzer.vitalDataIndexBundle.getBundle("vitalDataIndex2").getInt("userID"));
        // Defaults are looked up by device name. An unknown name yields an empty Bundle rather
        // than an error, and so does an empty OtherInfo.json.
        Bundle defaults = new JsonSettingsLoader().loadDefaultSettings("Scale", 3);
        assertEquals("1.0", defaults.getString("version"));
        assertTrue(new JsonSettingsLoader().loadDefaultSettings("Missing", 3).isEmpty());
        write("OtherInfo.json", "", "UTF-16");
        assertTrue(new JsonSettingsLoader().loadSettingsFromDirectory(dir.getPath(), 3).isEmpty());
    }

    @Test
    public void indexIsCheckedAndRecordsUsersAndSettingsAreConverted() {
        // A clean index gives error code 0 and no parity errors: 0x8002 and 0x8001 each have two
        // set bits, so the top bit keeps the parity even.
        assertEquals(0L, analyzer.applyIndexSettings(index).getErrorCode());
        assertEquals(0, analyzer.parityErrorCount);
        // Users here are numbered from 1: the stored pointer 3 less the correction of 1 gives 2,
        // and 5 gives 4.
        assertEquals(2, analyzer.getDataPointerValue(1, index));
        assertEquals(2, analyzer.getUnsendNum(1, index));
        assertEquals(4, analyzer.getDataPointerValue(2, index));
        assertEquals(1, analyzer.getUnsendNum(2, index));
        assertEquals(Arrays.asList(2), analyzer.getVitalDataIds(1));

        // Worked example: 0x07E8 = 2024, then month 3, day 5 and 07:15. The weight 0x02D5 = 725 is
        // kept as the measurement with exponent -1.
        byte[] record = {0x07, (byte) 0xE8, 3, 5, 7, 15, 0x02, (byte) 0xD5};
        Bundle vital = analyzer.convertVitalData(analyzer.vitalDataIndexBundle.getBundle("vitalDataIndex1"), record, null);
        assertEquals("20240305071500", vital.getString("startDate"));
        Bundle weight = vital.getBundle("weight");
        assertEquals(725L, weight.getLong("measurement"));
        assertEquals(-1, weight.getInt("exponent"));
        assertEquals(UnitConverter.KG, weight.getInt("unit"));

        // User data comes back keyed "0". 0x06A9 = 1705 is returned as the string "1705", the raw
        // gender 2 passes through the convert table as "1", and 0x07C1, 4, 12 give 1985-04-12 with
        // a zero time.
        Bundle user = analyzer.convertUserData(index).getBundle("0");
        assertEquals("1705", user.getBundle("height").getString("data"));
        assertEquals("1", user.getBundle("gender").getString("data"));
        assertEquals("19850412000000", user.getBundle("birth").getString("data"));

        // 67 inch is written as 170.2 cm; the birth date digits go to year / month / day.
        ErrorInfo written = analyzer.setDeviceSettings(index, settings("67", UnitConverter.INCH, "19900102000000"));
        // setDeviceSettings changes index in place, so reading it again shows the new height and
        // birth date.
        assertEquals(0L, written.getErrorCode());
        user = analyzer.convertUserData(index).getBundle("0");
        assertEquals("1702", user.getBundle("height").getString("data"));
        assertEquals("19900102000000", user.getBundle("birth").getString("data"));

        // clearUnsendNumbers takes 0-based user indexes, so 0 clears only user 1's count and
        // leaves user 2's count of 1.
        assertTrue(analyzer.clearUnsendNumbers(index, new ArrayList<>(Arrays.asList(0))).isSuccess());
        assertEquals(0, analyzer.getUnsendNum(1, index));
        assertEquals(1, analyzer.getUnsendNum(2, index));
    }

    @Test
    public void parityChecksumAndRangeFaults() {
        byte[] parity = index.clone();
        parity[1] = 2; // one set bit under even parity
        // A parity fault is counted but does not fail the call: applyIndexSettings still succeeds,
        // with parityErrorCount at 1.
        assertTrue(analyzer.applyIndexSettings(parity).isSuccess());
        assertEquals(1, analyzer.parityErrorCount);
        // unsendHexStr holds the 8-byte unsend area in hex as read, including the faulty word.
        assertEquals("0002800200058001", analyzer.unsendHexStr);

        byte[] checksum = index.clone();
        checksum[9] = 0; // block 1 no longer sums to its checksum
        // Error codes are compared as unsigned 32-bit values by masking with 0xFFFFFFFF. A
        // checksum mismatch gives 10, and a bad check byte alone gives 17.
        assertEquals(10L, analyzer.applyIndexSettings(checksum).getErrorCode() & 0xFFFFFFFFL);

        byte[] check = index.clone();
        check[13] ^= 1; // checksum right, check byte wrong
        assertEquals(17L, analyzer.applyIndexSettings(check).getErrorCode() & 0xFFFFFFFFL);

        byte[] before = index.clone();
        // 300.0 cm is 3000 in tenths, above maxValue 2500, so the write is rejected with error 11
        // and the buffer stays byte for byte unchanged.
        ErrorInfo range = analyzer.setDeviceSettings(index, settings("300.0", UnitConverter.CM, "19900102000000"));
        assertEquals(11L, range.getErrorCode() & 0xFFFFFFFFL);
        assertArrayEquals(before, index);
    }

    /**
     * Builds the input for setDeviceSettings: under user key "0", a height with its value string
     * and unit, and a birth date as yyyyMMddHHmmss digits.
     */
    private static Bundle settings(String height, int unit, String birth) {
        Bundle h = new Bundle();
        h.putString("data", height);
        h.putInt("unit", unit);
        Bundle b = new Bundle();
        b.putString("data", birth);
        Bundle user = new Bundle();
        user.putBundle("height", h);
        user.putBundle("birth", b);
        Bundle all = new Bundle();
        all.putBundle("0", user);
        return all;
    }
}
