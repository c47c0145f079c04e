package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import static jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport.advance;
import static jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport.await;
import static jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport.freshLibrary;
import static jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPowerManager;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnScanListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;
import standin.ble.StandInPeripheral;

@RunWith(RobolectricTestRunner.class)
public class OHQBleManagerScanTest {
    private Context context;
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * The advertisement bundle is the third callback argument and is stored second, so r[1] is the
     * bundle and r[2] is the error.
     */
    private final OHQOnScanListener listener = (device, rssi, ad, error) -> results.add(new Object[]{device, ad, error});

    @Before
    public void setUp() throws Exception {
        context = freshLibrary();
        // Starting interactive is the state in which the screen test expects LOW_LATENCY scanning
        // from the start.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
    }

    /**
     * Each int in msd is cast to a byte. The name uses the address from index 15 on, so
     * "00:00:00:00:00:04" advertises as "BLEsmart_04".
     */
    private static StandInPeripheral device(String address, int company, int... msd) {
        byte[] b = new byte[msd.length];
        for (int i = 0; i < msd.length; i++) {
            b[i] = (byte) msd[i];
        }
        return new StandInPeripheral("BLEsmart_" + address.substring(15), address)
                .advertiseService(BLEUuids.Service.BLOOD_PRESSURE).manufacturerData(company, b);
    }

    private long code(ErrorInfo e) {
        // Keeps the low 32 bits as a non-negative long, the form compared with the BLEErrorCode
        // constants below.
        return e.getErrorCode() & 0xFFFFFFFFL;
    }

    @Test
    public void scanReportsDevicesPassingTheMsdFiltersWithTheirParsedMsd() throws Exception {
        OHQBleManager manager = OHQBleManager.getInstance(context);
        Bundle filter = new OHQBleManager.MsdOrFilterBuilder()
                .notEqualSequenceNoFilter(1, 5).notEqualSequenceNoFilter(2, 7).pairingMode(true).build();
        assertTrue(manager.startScan(null, null, filter, 0, listener).isSuccess());

        // kind 1, two users, sequence numbers 5 / 7, not pairing: every condition fails -> dropped
        device("00:00:00:00:00:01", 0x020E, 0x01, 0x01, 5, 0, 0, 7, 0, 0).advertise(-60);
        // same numbers, pairing flag set -> reported
        device("00:00:00:00:00:02", 0x020E, 0x01, 0x09, 5, 0, 0, 7, 0, 0).advertise(-61);
        // user 2 has a new record (sequence 8) -> reported
        device("00:00:00:00:00:03", 0x020E, 0x01, 0x01, 5, 0, 0, 8, 0, 0).advertise(-62);
        // health-data kind, time invalid and pairing -> reported, its MSD parsed
        device("00:00:00:00:00:04", 0x020E, 0x03, 0x2D, 3).advertise(-63);
        // an iBeacon never passes a filter
        device("00:00:00:00:00:05", 0x004C, 0x02, 0x15).advertise(-64);

        Map<String, Bundle> found = new HashMap<>();
        // Exactly three reports are expected. The 300 ms poll afterwards checks that neither of
        // the two filtered-out devices is reported late.
        for (int i = 0; i < 3; i++) {
            Object[] r = take(results);
            found.put(((OHQDevice) r[0]).getAddress(), (Bundle) r[1]);
        }
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        // Keyed by address, so a device reported twice would shrink the map and fail this count.
        assertEquals(3, found.size());
        assertTrue(found.keySet().containsAll(List.of("00:00:00:00:00:02", "00:00:00:00:00:03", "00:00:00:00:00:04")));
        Bundle msd = found.get("00:00:00:00:00:04").getBundle("parseMsd");
        assertEquals(1, msd.getInt("USER_REGISTER_COUNT"));
        assertTrue(msd.getBoolean("INVALID_TIME"));
        assertTrue(msd.getBoolean("PAIRING_MODE"));
        assertEquals(2, msd.getInt("GUIDANCE_MODE"));
        assertEquals(3L, msd.getLong("RESULT_IDENTIFIER_NUM"));
        assertEquals("BLEsmart_04", found.get("00:00:00:00:00:04").getString("localName"));
        // The advert from ...:02 passes the filter but its parsed MSD bundle is empty, unlike that
        // of the health-data device ...:04.
        assertTrue(found.get("00:00:00:00:00:02").getBundle("parseMsd").isEmpty());

        manager.stopScan(listener);
        // Stopping the scan delivers one more callback: a null device and RESULT_SCAN_STOPPED.
        Object[] end = take(results);
        assertNull(end[0]);
        assertEquals(BLEErrorCode.RESULT_SCAN_STOPPED, code((ErrorInfo) end[2]));
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanEndsWithTimeoutError() throws Exception {
        OHQBleManager manager = OHQBleManager.getInstance(context);
        // Timeout of 300 ms. At 200 ms of virtual time nothing has come; a further 200 ms takes it
        // to 400, past the timeout, and the timeout event arrives.
        assertTrue(manager.startScan(null, null, 300, listener).isSuccess());
        advance(200);
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
        advance(200);
        Object[] end = take(results);
        assertNull(end[0]);
        assertEquals(BLEErrorCode.RESULT_SCAN_TIMEOUT, code((ErrorInfo) end[2]));
        // Awaited rather than asserted at once, because the scanner may be stopped on another
        // thread after the callback is delivered.
        await(() -> scanner().getActiveScans().isEmpty());
    }

    private ShadowBluetoothLeScanner scanner() {
        BluetoothAdapter a = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return shadowOf(a.getBluetoothLeScanner());
    }

    private int scanMode() {
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        // Returns -1 when no scan is active. Otherwise it uses the most recent entry, since a mode
        // change starts a new scan with new settings.
        return scans.isEmpty() ? -1 : scans.get(scans.size() - 1).scanSettings().getScanMode();
    }

    private void screen(boolean on) {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        // The broadcast is delivered only when the main looper runs, which idle() does before
        // returning.
        context.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenStateSwitchesScanModeAndHoldsWakeLockUntilDeepMode() throws Exception {
        Bundle p = new Bundle();
        // Sets the screen-off timeout to 400 ms before the scan starts, so the move from SHALLOW
        // to DEEP needs only a few 100 ms steps of the clock below.
        p.putInt("ohqShallowScreenOffTimeout", 400);
        OHQBleManager.setParameter(p);
        OHQBleManager manager = OHQBleManager.getInstance(context);
        manager.startScan(null, null, 0, listener);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode());

        // off: SHALLOW holds the wake lock; after the timeout DEEP releases it and scans at low power
        screen(false);
        await(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        // The timed move is armed on the state machine's thread: the clock moves on until it fires.
        await(() -> {
            advance(100);
            return scanMode() == ScanSettings.SCAN_MODE_LOW_POWER;
        });
        // By the time DEEP has switched the scan to LOW_POWER, the wake lock taken in SHALLOW has
        // been released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        screen(true);
        await(() -> scanMode() == ScanSettings.SCAN_MODE_LOW_LATENCY);

        // off then on before the timeout: the timed move to DEEP is cancelled with SHALLOW's exit
        screen(false);
        await(() -> ShadowPowerManager.getLatestWakeLock().isHeld());
        screen(true);
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        // 600 ms of virtual time is well past the 400 ms timeout, and the real 200 ms sleep gives
        // the state machine's thread time to act. The mode staying LOW_LATENCY shows that no timed
        // move to DEEP fired.
        advance(600);
        Thread.sleep(200);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode());
        manager.stopScan(listener);
    }
}
