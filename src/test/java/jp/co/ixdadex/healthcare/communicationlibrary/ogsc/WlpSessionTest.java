package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport;
import standins.health.BodyCompositionScaleStandIn;

@RunWith(RobolectricTestRunner.class)
public class WlpSessionTest {
    private static final byte[] SEED = {1, 2, 3, 4, 5, 6, 7, 0x21, 0x43, 0x65, (byte) 0x87, 9, 10, 11};

    /**
     * Counts calls to scale(), so each new scale gets a different address suffix: 01 for the
     * first, 02 for the second, and so on within one test.
     */
    private int scales = 0;

    @Before
    public void setUp() throws Exception {
        // Static library state survives between tests, so it is reset here before any session
        // runs.
        LibraryTestSupport.freshLibrary();
    }

    /**
     * Session parameters: the four users come from ReadingSessionTest.users, and configDir points
     * at the WLP asset directory. deviceSettings is added only when it is non-null, so passing
     * null runs a session that writes no settings to the scale.
     */
    static Bundle params(Bundle deviceSettings) {
        Bundle p = ReadingSessionTest.users(1, 2, 3, 4);
        p.putString("configDir", "src/main/assets/wlp/Viva");
        if (deviceSettings != null) {
            p.putBundle("deviceSettings", deviceSettings);
        }
        return p;
    }

    /**
     * One setting entry: the value as a string plus the unit and exponent ints that go with it,
     * e.g. height "168.5" with exponent 0.
     */
    static Bundle setting(String data, int unit, int exponent) {
        Bundle b = new Bundle();
        b.putString("data", data);
        b.putInt("unit", unit);
        b.putInt("exponent", exponent);
        return b;
    }

    /**
     * Builds a scale holding user 1's profile (height 1725) and four unsent readings: two for user
     * 1, one for user 2, one for user 4 and none for user 3. This is why the tests expect four
     * records, and an unsent count of 2 for user 1.
     */
    BodyCompositionScaleStandIn scale() {
        BodyCompositionScaleStandIn scale = new BodyCompositionScaleStandIn("Viva", "00:00:00:00:30:0" + ++scales, SEED);
        scale.setUser(1, 1725, 1, 1980, 5, 17);
        scale.addReading(1, 7235, "20240301071500");
        scale.addReading(1, 7190, "20240302071000");
        scale.addReading(2, 6150, "20240302080000");
        scale.addReading(4, 8800, "20240303090000");
        return scale;
    }

    @Test
    public void unsentWeightsReadSettingsWrittenCountsCleared() throws Exception {
        BodyCompositionScaleStandIn scale = scale();
        Bundle user3 = new Bundle();
        user3.putBundle("height", setting("168.5", 0x0511, 0));
        user3.putBundle("gender", setting("2", 0, 0));
        user3.putBundle("birthyear", setting("1991", 0, 0));
        Bundle settings = new Bundle();
        settings.putBundle("3", user3);

        // Only user 3 gets settings here. Users 1, 2 and 4 supply the readings, so the write path
        // and the read path are checked separately.
        ReadingSessionTest.Result r = ReadingSessionTest.run(OGSCDeviceCreator.PROFILE_WLP, scale, params(settings));
        assertNull(r.error);
        assertEquals(4, r.records.size());
        Bundle first = r.record(0, "1");
        assertEquals(7235, ReadingSessionTest.value(first, "0201"));
        // An exponent of -2 makes the raw 7235 read as 72.35.
        assertEquals(-2, first.getBundle("0201").getInt("exponent"));
        assertEquals("20240301071500", first.getString("startDate"));
        assertEquals("20240302071000", r.record(1, "1").getString("startDate"));
        assertEquals(6150, ReadingSessionTest.value(r.record(2, "2"), "0201"));
        assertEquals(8800, ReadingSessionTest.value(r.record(3, "4"), "0201"));
        // userData carries the profile read from the scale, so user 1's stored height 1725 appears
        // as the string "1725".
        assertEquals("1725", r.userData.getBundle("1").getBundle("height").getString("data"));

        // settings landed in the device's memory, unsent counts are cleared
        int user3At = 16 + 14;
        // User 1's settings start at offset 16 (see field(16) == 1725 below) and user 3's at 30.
        // Height 168.5 is stored as 1685, gender as a single byte two past it, and birth year
        // three past it.
        assertEquals(1685, scale.field(user3At));
        assertEquals(2, scale.memory[user3At + 2]);
        assertEquals(1991, scale.field(user3At + 3));
        // field(2) holds user 1's unsent count: it is 2 before a session and 0 once the readings
        // have been taken.
        assertEquals(0, scale.field(2));

        // a second session finds nothing unsent, and the written index still checks
        r = ReadingSessionTest.run(OGSCDeviceCreator.PROFILE_WLP, scale, params(null));
        assertNull(r.error);
        assertTrue(r.records.isEmpty());
        assertEquals("1685", r.userData.getBundle("3").getBundle("height").getString("data"));
    }

    @Test
    public void indexFaultsEndTheSession() throws Exception {
        // parity error in user 2's unsent count
        BodyCompositionScaleStandIn scale = scale();
        // Flips one bit of the byte holding user 2's unsent count, so its parity no longer
        // matches. The session stops before any reading is delivered.
        scale.memory[7] ^= 0x01;
        ReadingSessionTest.Result r = ReadingSessionTest.run(OGSCDeviceCreator.PROFILE_WLP, scale, params(null));
        assertEquals(OGSCErrorCode.makeError(OGSCWlpDevice.PARITY_ERROR).getErrorCode(), r.error.getErrorCode());
        assertTrue(r.records.isEmpty());

        // checksum error in the settings block
        scale = scale();
        // Byte 20 lies inside the settings block, which begins at 16, so one flipped bit there
        // breaks that block's checksum and gives error 10.
        scale.memory[20] ^= 0x10;
        r = ReadingSessionTest.run(OGSCDeviceCreator.PROFILE_WLP, scale, params(null));
        assertEquals(OGSCErrorCode.makeError(10).getErrorCode(), r.error.getErrorCode());

        // a settings value out of range is refused and nothing is cleared
        scale = scale();
        Bundle user1 = new Bundle();
        user1.putBundle("height", setting("300", 0x0511, 0));
        Bundle settings = new Bundle();
        settings.putBundle("1", user1);
        // Height 300 falls outside the accepted range, so the session ends with error 11. The
        // assertions below show that user 1's unsent count and stored height are left exactly as
        // they were.
        r = ReadingSessionTest.run(OGSCDeviceCreator.PROFILE_WLP, scale, params(settings));
        assertNotNull(r.error);
        assertEquals(OGSCErrorCode.makeError(11).getErrorCode(), r.error.getErrorCode());
        assertEquals(2, scale.field(2));
        assertEquals(1725, scale.field(16));
    }
}
