/*
 * Stand-in for the phone around the app, under Robolectric: it does Android's part of starting
 * the app (a fresh process, the service created and its binder handed to bindService, the
 * launcher starting MainActivity, the activities it starts for a result), runs the main looper,
 * and shows what the app puts on screen.
 */
package com.example.paicam.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.paicam.CameraBackgroundService;
import com.example.paicam.MainActivity;
import com.example.paicam.util.MyUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<CameraBackgroundService> service;
    public final ActivityController<MainActivity> activity;
    private int toastsShown;
    private ActivityController<? extends Activity> child;
    private Intent childIntent;

    /** Starts the app with the PC address stored as pai_server_ip, as a user would have set it. */
    public Phone(String pcAddress) {
        MyUtils.mStackBitmap.clear();
        MyUtils.mImageHistory.clear();
        MyUtils.mTemplateList.clear();
        MyUtils.mTemplateChecked.clear();
        MyUtils.setWsConnected(false);
        app.getSharedPreferences("pai_config", 0).edit().putString("pai_server_ip", pcAddress).commit();
        BluetoothAdapter.getDefaultAdapter().setName("PaiPhone");
        service = Robolectric.buildService(CameraBackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CameraBackgroundService.class), service.get().onBind(null));
        service.create();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs what is due on the main looper, letting ms pass on its clock. */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The activity on top: one the app started for a result, or MainActivity. */
    public Activity top() {
        return child != null ? child.get() : activity.get();
    }

    /** Android's part for an activity the app starts for a result: shows it, then hands its result back. */
    @SuppressWarnings("unchecked")
    public void followActivities() throws ClassNotFoundException {
        if (child == null) {
            ShadowActivity.IntentForResult next = shadowOf(activity.get()).getNextStartedActivityForResult();
            if (next == null) return;
            childIntent = next.intent;
            Class<?> type = Class.forName(next.intent.getComponent().getClassName());
            child = Robolectric.buildActivity((Class<? extends Activity>) type, next.intent).setup();
        } else if (child.get().isFinishing()) {
            ShadowActivity finished = shadowOf(child.get());
            child.pause().stop().destroy();
            child = null;
            shadowOf(activity.get()).receiveResult(childIntent, finished.getResultCode(), finished.getResultIntent());
        }
    }

    /** The texts of the toasts shown so far. */
    public List<String> toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            texts.add(String.valueOf((CharSequence) ReflectionHelpers.getField(shadowOf(shown.get(i)), "text")));
        }
        return texts;
    }

    /** The toasts shown since the last call. */
    public List<String> newToasts() {
        List<String> all = toasts();
        List<String> fresh = new ArrayList<>(all.subList(Math.min(toastsShown, all.size()), all.size()));
        toastsShown = all.size();
        return fresh;
    }

    /** The texts on screen, in layout order. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        collect(top().getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    public void stop() {
        activity.pause().stop().destroy();
        service.destroy();
        idle(10);
    }
}
