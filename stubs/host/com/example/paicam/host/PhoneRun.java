/*
 * The start command's runner: the app on a stand-in phone (Phone) under Robolectric, printing the
 * app's log lines, its toasts, each new screen and the picture queue's length for -Dpai.seconds seconds, with the PC address
 * given as -Dpai.pc.
 */
package com.example.paicam.host;

import com.example.paicam.util.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Phone phone = new Phone(System.getProperty("pai.pc", ""));
        long end = System.currentTimeMillis() + 1000L * Long.getLong("pai.seconds", 60);
        String screen = "";
        int queued = 0;
        while (System.currentTimeMillis() < end) {
            phone.idle(50);
            for (String toast : phone.newToasts()) System.out.println("[toast] " + toast);
            if (!phone.screen().equals(screen)) System.out.println("[screen] " + (screen = phone.screen()));
            if (MyUtils.GetImageCount() != queued) System.out.println("[queue] " + (queued = MyUtils.GetImageCount()) + " picture(s)");
            Thread.sleep(50);
        }
        phone.stop();
    }
}
