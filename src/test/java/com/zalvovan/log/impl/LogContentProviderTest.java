/*
 * Checks the logs that the log content provider sends to a local server. The test writes a zone
 * into the app's dynamic configuration, lets Robolectric create the provider, then polls the
 * server's received logs while running the main looper. It also reads the platform log counter
 * kept in shared preferences, which rises once for each log the tests see sent.
 */
package com.zalvovan.log.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalvovan.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogContentProviderTest {

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<JSONObject> logsAfter(int count) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all, running posted
        // main-thread work each round; it stops once count logs have arrived and otherwise returns
        // the shorter list.
        for (int i = 0; i < 500 && server.getLogs().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return server.getLogs();
    }

    private void start(String zone) throws Exception {
        // The configuration is written first so that the provider finds the zone when it is
        // created and sends its app-open log.
        server.writeDynamicConfiguration(app.getFilesDir(), zone);
        Robolectric.setupContentProvider(LogContentProvider.class, "com.zalvovan.monster.logcontentprovider");
    }

    private int platformLogCount() {
        return app.getSharedPreferences("NMLogData", 0).getInt("platformLogCount", 0);
    }

    private JSONObject payload(JSONObject log) throws Exception {
        // Every log must carry the game code at its top level; the payload under I_LogData is what
        // the tests inspect.
        assertEquals("monster", log.getString("I_GameCode"));
        return log.getJSONObject("I_LogData");
    }

    @Test
    public void processStartSendsTheAppOpenLogAndAZoneChange() throws Exception {
        start("alpha");
        JSONObject appOpen = payload(logsAfter(1).get(0));
        assertEquals(4, appOpen.getInt("I_LogId"));
        assertEquals(6, appOpen.getInt("I_LogDetailId"));
        JSONObject description = appOpen.getJSONObject("I_LogDes");
        assertEquals("alpha", description.getString("zone"));
        assertEquals("Unity", description.getString("SDKType"));
        assertEquals("monster", description.getString("GameCode"));
        assertEquals(1, platformLogCount());

        // In a zone other than real, a zone-change log follows as the second log, with the same
        // zone and the counter at 2.
        LogContentProvider.sendZoneChangedLog();
        JSONObject zoneChanged = payload(logsAfter(2).get(1));
        assertEquals(7, zoneChanged.getInt("I_LogDetailId"));
        assertEquals("alpha", zoneChanged.getJSONObject("I_LogDes").getString("zone"));
        assertEquals(2, platformLogCount());
    }

    @Test
    public void realZoneSendsNoZoneChange() throws Exception {
        start("real");
        logsAfter(1);
        // With the zone real the call sends nothing: the log list and the counter both stay at 1.
        LogContentProvider.sendZoneChangedLog();
        assertEquals(1, logsAfter(1).size());
        assertEquals(1, platformLogCount());
    }
}
