/*
 * Hosts four pages in one container and forwards its work to CameraBackgroundService. onCreate
 * adds every page, leaving only the session page attached, then starts the service and binds to
 * it. Once the connection is made, the session fragment is registered with the service and PTP
 * setup starts with the current intent. The bound service sits in a static field, so the static
 * helpers and the forwarding methods reach it, and each of them does nothing while it is null. The
 * lifecycle callbacks report the resumed state, and onDestroy unregisters the view.
 */
package com.example.paicam;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.example.paicam.ptp.Camera;
import com.example.paicam.view.ReprintFragment;
import com.example.paicam.view.SettingsFragment;
import com.example.paicam.view.TabletSessionFragment;
import com.example.paicam.view.TemplateFragment;

/**
 * 主界面：启动并绑定 CameraBackgroundService，四个页面（拍摄、模板、补打、设置）切换显示。
 * 对外的操作都转交给已绑定的服务。
 */
public class MainActivity extends Activity {

    /**
     * Request code checked in onActivityResult; a result with this code is passed to the settings
     * page whatever its result code is.
     */
    private static final int REQ_CODE_SETUP_FTP = 10001;

    /**
     * Static, so other classes can reach them without holding this activity. sAppContext is set in
     * onCreate; sService is set on connection and cleared on disconnect or destroy.
     */
    private static Context sAppContext;
    private static CameraBackgroundService sService;

    private TabletSessionFragment sessionFragment;
    private SettingsFragment      settingsFragment;
    private Fragment[]            pages;
    private AppSettings           appSettings;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            sService = ((CameraBackgroundService.LocalBinder) binder).getService();
            // sessionFragment and appSettings are both set in onCreate before bindService is
            // called, so they are not null when this runs.
            sService.registerSessionView(sessionFragment, appSettings, sessionFragment);
            // Uses the stored intent, which onNewIntent keeps current, so a device passed in the
            // intent that launched the activity is opened.
            sService.initializePtp(MainActivity.this, getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sService = null;
        }
    };

    public static Context getAppContext() { return sAppContext; }

    public static Camera getStaticCamera() { return CameraBackgroundService.getStaticCamera(); }

    public static void RestartFtpServer() {
        if (sService != null) sService.startFtpServer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAppContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        appSettings = new AppSettings(this);

        sessionFragment  = new TabletSessionFragment();
        settingsFragment = new SettingsFragment();
        // Array order must match the tabs array below, because a tab's index is used directly as
        // the page index.
        pages = new Fragment[] { sessionFragment, new TemplateFragment(), new ReprintFragment(), settingsFragment };
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (Fragment page : pages) {
            ft.add(R.id.main_container, page);
            // Every page is added so its instance is kept, but all pages except the session page
            // are detached at once, so only the session page builds a view.
            if (page != sessionFragment) ft.detach(page);
        }
        // commitNow applies the transaction synchronously, so the pages exist before any tab click
        // or service callback can reach them.
        ft.commitNow();

        int[] tabs = { R.id.tab_session, R.id.tab_template, R.id.tab_reprint, R.id.tab_settings };
        for (int i = 0; i < tabs.length; i++) {
            // Copied into a final local because the anonymous listener can only capture a value
            // that does not change, and the loop counter does change.
            final int page = i;
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showPage(page); }
            });
        }

        Intent serviceIntent = new Intent(this, CameraBackgroundService.class);
        // Started as well as bound, so the service does not depend only on this binding to keep
        // running.
        startForegroundService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /** 显示第 index 个页面（0 拍摄，1 模板，2 补打，3 设置）；其余页面 detach，显示时重建视图 */
    public void showPage(int index) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            // An index outside 0 to 3 detaches every page and leaves the container empty.
            if (i == index) ft.attach(pages[i]); else ft.detach(pages[i]);
        }
        ft.commitNow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent. If the service is not bound yet,
        // onServiceConnected later calls initializePtp with it.
        setIntent(intent);
        // USB 相机插入：交给服务打开 PTP 会话
        if (sService != null) sService.initializePtp(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sService != null) sService.setActivityResumed(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sService != null) sService.setActivityResumed(false);
    }

    @Override
    protected void onDestroy() {
        // The view is unregistered while the service reference is still set. sService is then
        // cleared here because onServiceDisconnected is not called for an ordinary unbind.
        if (sService != null) sService.unregisterSessionView();
        unbindService(connection);
        sService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the settings page is told both after Save and after
        // the user backs out.
        if (requestCode == REQ_CODE_SETUP_FTP) settingsFragment.onFtpSetupResult();
    }

    public void sendDevInfo() {
        if (sService != null) sService.sendDevInfo();
    }

    public void reconnectWs(String ip) {
        if (sService != null) sService.reconnectWs(ip);
    }

    public void sendUdpDiscover() {
        if (sService != null) sService.sendUdpDiscover();
    }
}
