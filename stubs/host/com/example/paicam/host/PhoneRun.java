/*
 * The start command's runner: the app on a stand-in phone (Phone) under Robolectric, printing the
 * app's log lines, its toasts, each new screen and the picture queue's length for -Dpai.seconds
 * seconds, with the PC address given as -Dpai.pc and, with -Dpai.camera=FOLDER, the Sony camera stand-in (SonyCameraStandIn)
 * plugged in at the start and unplugged at the end.
 * With -Dpai.input=FILE, each line appended to FILE is a user's action on the screen:
 * "click ID", "type ID TEXT" or "item ID POSITION" (ID is a view's id name, e.g. tab_settings).
 */
package com.example.paicam.host;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.paicam.util.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Phone phone = new Phone(System.getProperty("pai.pc", ""));
        String camera = System.getProperty("pai.camera");
        if (camera != null) phone.activity.newIntent(SonyCameraStandIn.attach(new File(camera)));
        long end = System.currentTimeMillis() + 1000L * Long.getLong("pai.seconds", 60);
        String screen = "";
        int queued = 0;
        String input = System.getProperty("pai.input");
        BufferedReader actions = input == null ? null : new BufferedReader(new FileReader(input));
        while (System.currentTimeMillis() < end) {
            phone.idle(50);
            phone.followActivities();
            for (String line; actions != null && (line = actions.readLine()) != null; ) act(phone, line.trim().split(" ", 3));
            for (String toast : phone.newToasts()) System.out.println("[toast] " + toast);
            String shown = phone.screen();
            if (!shown.equals(screen)) System.out.println("[screen] " + (screen = shown));
            if (MyUtils.GetImageCount() != queued) System.out.println("[queue] " + (queued = MyUtils.GetImageCount()) + " picture(s)");
            Thread.sleep(50);
            if (camera != null && System.currentTimeMillis() >= end) {
                phone.app.sendBroadcast(SonyCameraStandIn.unplug());
                camera = null;
                end += 1000;
            }
        }
        phone.stop();
    }

    private static void act(Phone phone, String[] words) {
        Activity activity = phone.top();
        View view = words.length < 2 ? null
                : activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
        if (view == null) {
            System.out.println("[input] no such view on screen: " + String.join(" ", words));
        } else if (words[0].equals("click")) {
            view.performClick();
        } else if (words[0].equals("type")) {
            ((TextView) view).setText(words.length > 2 ? words[2] : "");
        } else if (words[0].equals("item")) {
            AdapterView<?> list = (AdapterView<?>) view;
            int position = Integer.parseInt(words[2]);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
    }
}
