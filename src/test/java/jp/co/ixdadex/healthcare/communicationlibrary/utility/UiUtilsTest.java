/*
 * Checks that the Bluetooth enable request waits for the main looper: nothing starts until the
 * looper idles, and the intent then carries the enable action and the new-task flag.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void bluetoothEnableRequestStartsOnTheMainLooper() {
        Application app = RuntimeEnvironment.getApplication();
        UiUtils.sendRequestBluetoothOn(app);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.getAction());
        // Masking the flags checks only the new-task bit, so other flags on the intent do not fail
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
