/*
 * Starts the app with no PC address and checks the startup path. The background service must be
 * started, run in the foreground and be bound once. The session page must report no PC link, and
 * the FTP server on port 9223 must greet a client. The test then opens each tab in turn and checks
 * that only that page's own view exists afterwards.
 */
package com.example.paicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

public class AppStartTest extends AppTestBase {

    @Test
    public void startsServiceInForegroundBindsItAndSwitchesPages() throws Exception {
        startPhone("");
        phone.idle(10);
        assertEquals(CameraBackgroundService.class.getName(),
                shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(phone.service.get()).getLastForegroundNotification());
        assertEquals(1, shadowOf(phone.app).getBoundServiceConnections().size());
        assertTrue(phone.screen().contains("未连接电脑端"));

        // 220 is the FTP service-ready reply, so a first line starting with it shows the server
        // accepts connections.
        try (Socket ftp = new Socket("127.0.0.1", 9223)) {
            assertTrue(new BufferedReader(new InputStreamReader(ftp.getInputStream())).readLine().startsWith("220"));
        }

        Activity activity = phone.activity.get();
        int[][] pages = {
                { R.id.tab_template, R.id.template_list },
                { R.id.tab_reprint, R.id.reprint_grid },
                { R.id.tab_settings, R.id.textview_pai_dev_IP },
                { R.id.tab_session, R.id.session_image },
        };
        for (int[] page : pages) {
            activity.findViewById(page[0]).performClick();
            assertNotNull(activity.findViewById(page[1]));
            for (int[] other : pages) {
                // other != page compares array references, so only the page just opened is
                // skipped.
                if (other != page) assertEquals(null, activity.findViewById(other[1]));
            }
        }
    }
}
