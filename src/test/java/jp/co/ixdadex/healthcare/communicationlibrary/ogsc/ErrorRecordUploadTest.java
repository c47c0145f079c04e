/*
 * Checks that error records reach a local upload endpoint and that records it refuses are kept in
 * a bounded local store. setUp writes the endpoint's URL into TankingUploadTask's preferences
 * before any upload, and tearDown closes the endpoint. One test runs a WLP scale session on
 * corrupted memory to get a checksum error and uploads that error. The other sends records through
 * BigQueryREST.insert while the endpoint refuses them, then lets them through. Uploads finish on
 * other threads, so every result is waited for with a timeout.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport;
import jp.co.ixdadex.healthcare.matSystem.BQInsertCallback;
import jp.co.ixdadex.healthcare.matSystem.BQRecord;
import jp.co.ixdadex.healthcare.matSystem.BigQueryREST;
import jp.co.ixdadex.healthcare.matSystem.upload.TankingUploadTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.UploadStandIn;
import standins.health.BodyCompositionScaleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ErrorRecordUploadTest {

    private Context context;
    private UploadStandIn endpoint;
    /**
     * Filled by callback with the error code on failure and 0 on success; a blocking queue lets
     * the test thread wait on each result with a timeout.
     */
    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private final BQInsertCallback callback = new BQInsertCallback() {
        @Override public void onError(int errorCode) { results.add(errorCode); }
        @Override public void onSuccess() { results.add(0); }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        endpoint = new UploadStandIn();
        // Must be committed before any upload so that TankingUploadTask sends to this endpoint's
        // URL.
        context.getSharedPreferences(TankingUploadTask.PREFS, 0).edit()
                .putString(TankingUploadTask.KEY_ENDPOINT, endpoint.url()).commit();
    }

    @After
    public void tearDown() {
        endpoint.close();
    }

    @Test
    public void wlpChecksumErrorUploadsItsMonitorRecord() throws Exception {
        LibraryTestSupport.freshLibrary();
        BodyCompositionScaleStandIn scale = new WlpSessionTest().scale();
        // Flipping bit 4 of memory byte 20 breaks the scale's checksum, which the WLP session
        // reports as error 10.
        scale.memory[20] ^= 0x10;
        ReadingSessionTest.Result r = ReadingSessionTest.run(OGSCDeviceCreator.PROFILE_WLP, scale, WlpSessionTest.params(null));
        assertEquals(OGSCErrorCode.makeError(10).getErrorCode(), r.error.getErrorCode());

        r.error.setContext(context);
        // Allows up to 5 stored error records for this project, dataset and table.
        assertTrue(r.error.setTankingMaxSize("proj", "data", "errors", 5));
        r.error.sendBigQuery("proj", "data", "errors", "req-1", "2024-01-02");

        // The row carries the scale's version and name, a checksum-error count of 1 under monitor,
        // and user, device and android sections.
        List<JSONObject> rows = waitForRows("errors", 1);
        JSONObject ogsc = rows.get(0).getJSONObject("OGSCWlpDevice");
        assertEquals("007_002_00004", ogsc.getString("version"));
        assertEquals("Viva", ogsc.getString("deviceName"));
        assertEquals(1, ogsc.getJSONObject("monitor").getInt("checkSumError"));
        assertEquals(BigQueryREST.getUUID(context), rows.get(0).getJSONObject("user").getString("uuid"));
        assertTrue(rows.get(0).getJSONObject("device").has("timeUTC"));
        assertTrue(rows.get(0).getJSONObject("android").has("sdk_int"));
        // A count back at 0 shows the stored copy was removed once the upload went through.
        waitForCount("errors", 0);
    }

    @Test
    public void refusedUploadStaysStoredUpToTheMaxSize() throws Exception {
        // The 503 status applies to every upload until refuse is called again.
        endpoint.refuse(503);
        BigQueryREST.setTankingMaxSize(context, "proj", "data", "refused", 2);
        for (int i = 0; i < 3; i++) {
            BQRecord record = new BQRecord();
            record.putField(i, "n");
            // insert returns true even though the upload fails, because the record is stored and
            // the failure reaches callback as the HTTP status.
            assertTrue(BigQueryREST.insert(context, "proj", "data", "refused", record, callback, "r" + i, "t"));
            assertEquals(Integer.valueOf(503), results.poll(10, TimeUnit.SECONDS));
        }
        // Three refused records under a limit of 2 leave 2 stored.
        assertEquals(2, BigQueryREST.getTankingNum(context, "proj", "data", "refused"));

        endpoint.refuse(0);
        BQRecord last = new BQRecord();
        last.putField(3, "n");
        // With refusal set to 0, the stored record goes out together with the new one, and the
        // callback gets 0.
        BigQueryREST.insert(context, "proj", "data", "refused", last, callback, "r3", "t");
        assertEquals(Integer.valueOf(0), results.poll(10, TimeUnit.SECONDS));
        List<JSONObject> rows = endpoint.rows("proj", "data", "refused");
        // The limit of 2 keeps the newest rows: 0 and 1 were dropped as 2 and 3 came in.
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).getInt("n"));
        assertEquals(3, rows.get(1).getInt("n"));
        // A successful send empties the store.
        assertEquals(0, BigQueryREST.getTankingNum(context, "proj", "data", "refused"));

        // A 500 stores the record again under r4; clearTanking then empties the store without
        // sending anything.
        endpoint.refuse(500);
        BigQueryREST.insert(context, "proj", "data", "refused", last, callback, "r4", "t");
        assertEquals(Integer.valueOf(500), results.poll(10, TimeUnit.SECONDS));
        BigQueryREST.clearTanking(context, "proj", "data", "refused");
        assertEquals(0, BigQueryREST.getTankingNum(context, "proj", "data", "refused"));
    }

    /**
     * Polls every 100 ms for at most 100 rounds (about 10 seconds) until the table has n rows,
     * then asserts exactly n, so extra rows also fail the test.
     */
    private List<JSONObject> waitForRows(String table, int n) throws InterruptedException {
        for (int i = 0; i < 100 && endpoint.rows("proj", "data", table).size() < n; i++) {
            Thread.sleep(100);
        }
        List<JSONObject> rows = endpoint.rows("proj", "data", table);
        assertEquals(n, rows.size());
        return rows;
    }

    /**
     * Polls the stored-record count the same way; it must reach exactly n.
     */
    private void waitForCount(String table, int n) throws InterruptedException {
        for (int i = 0; i < 100 && BigQueryREST.getTankingNum(context, "proj", "data", table) != n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, BigQueryREST.getTankingNum(context, "proj", "data", table));
    }
}
