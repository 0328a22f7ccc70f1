/*
 * Shows and edits the phone's connection settings: this device's IP and name, the computer's IP
 * and WebSocket state, the image auto-upload and save-to-phone switches, and the FTP login. Values
 * are kept in the private "pai_config" preferences and copied into static MyUtils fields that
 * other code reads. onCreateView builds the views, loads the saved values and wires up the
 * buttons. onResume and onPause register and unregister two local receivers: one repaints the
 * connection state, and one accepts a discovered computer IP. Changing the computer IP, whether
 * typed in and connected or found by discovery, saves it and asks MainActivity to reconnect the
 * WebSocket.
 */
package com.example.paicam.view;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.paicam.AppSetupFtpActivity;
import com.example.paicam.MainActivity;
import com.example.paicam.R;
import com.example.paicam.util.MyUtils;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * The request is started on getActivity(), so the result goes to the hosting Activity's
     * onActivityResult and not to this fragment.
     */
    private static final int REQ_CODE_SETUP_FTP = 10001;

    private Handler   settingsHandler;
    private TextView  textview_pai_dev_IP, textview_pai_dev_name;
    private TextView  textview_pai_pc_ip, textview_pai_connect_pc_state;
    private TextView  textview_pai_custom_pc_ip;
    private Button    button_pai_auto_find_ip;
    private Button    button_pai_dev_connect_check;
    private Button    button_pai_use_custom_ip;
    private TextView  textview_pai_ftp_ip;
    private CheckBox  checkbox_pic_auto_upload, checkbox_save_pic_to_phone;
    private TextView  edit_pai_ftp_username, edit_pai_ftp_password;

    /** WS 连接状态广播接收器 */
    private final BroadcastReceiver wsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries no data that is used here; updateUI just reads
            // MyUtils.isWsConnected() and strPaiClientIP again.
            updateUI();
        }
    };

    /** UDP 发现电脑 IP 广播接收器 */
    private final BroadcastReceiver udpIpFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ip = intent.getStringExtra("ip");
            // A null or empty "ip" extra is ignored, so the stored address and the current
            // connection stay as they are.
            if (ip != null && !ip.isEmpty()) {
                if (textview_pai_custom_pc_ip != null)
                    textview_pai_custom_pc_ip.setText(ip);
                // These are the same three steps as the connect button: set the shared static,
                // save it under pai_server_ip so onCreateView restores it, then reconnect.
                MyUtils.strPaiClientIP = ip;
                // 持久化
                android.content.SharedPreferences.Editor ed =
                        MainActivity.getAppContext()
                                .getSharedPreferences("pai_config",
                                        android.content.Context.MODE_PRIVATE).edit();
                ed.putString("pai_server_ip", ip);
                ed.apply();
                // 重连 WS
                MainActivity act = (MainActivity) getActivity();
                // If the fragment is already detached, the IP is still saved, but no reconnect is
                // requested.
                if (act != null) act.reconnectWs(ip);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_app_config, container, false);

		// The thread policy on the calling UI thread is relaxed to permitAll, so StrictMode does
		// not flag or stop disk or network work done on that thread.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

        // The no-argument Handler binds to the Looper of the thread that creates it, which is the
        // UI thread here, so handleMessage may touch views.
        settingsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Fragment 已脱离 Activity 时丢弃消息
                if (getActivity() == null) {
                    return;
                }
                // arg1 0 means only repaint. Any other code expects msg.obj to be a String,
                // usually JSON.
                if (msg.arg1 == 0) {
                    updateUI();
                } else {
                    // Routing example: arg1 1001 with {"ip":...} updates the computer address. Any
                    // other code shows the "message" value. If parsing fails, the catch clears
                    // this flag and the raw text is shown instead.
                    boolean bMsgIsJson = true;
                    try {
                        String strMsg = (String) msg.obj;
                        JSONObject jsonObject = new JSONObject(strMsg);
                        if (msg.arg1 == 1000) {
                            // If "message" is missing, getString throws JSONException, so the
                            // whole raw string is shown by the fallback below.
                            String text = jsonObject.getString("message");
                            MyUtils.ShowInfo(getActivity().getApplicationContext(), text);
                        } else if (msg.arg1 == 1001) {
                            String udpIP = jsonObject.getString("ip");
                            // 更新电脑端地址并广播刷新
                            if (!MyUtils.strPaiClientIP.equals(udpIP)) {
                                MyUtils.strPaiClientIP = udpIP;
                                MyUtils.BroadCastRefresh(getActivity(), 1001, udpIP);
                            }
                        } else {
                            String text = jsonObject.getString("message");
                            MyUtils.ShowInfo(getActivity().getApplicationContext(), text);
                        }
                        // The repaint runs only on the JSON path. Non-JSON text is shown, but the
                        // UI is not refreshed.
                        updateUI();
                    } catch (org.json.JSONException e) {
                        bMsgIsJson = false;
                    }

                    if (!bMsgIsJson) {
                        String strMsg = (String) msg.obj;
                        MyUtils.ShowInfo(getActivity().getApplicationContext(), strMsg);
                    }
                }
            }
        };

        // Initialize views
        textview_pai_dev_IP           = rootView.findViewById(R.id.textview_pai_dev_IP);
        textview_pai_dev_name         = rootView.findViewById(R.id.textview_pai_dev_name);
        textview_pai_pc_ip            = rootView.findViewById(R.id.textview_pai_pc_ip);
        textview_pai_custom_pc_ip     = rootView.findViewById(R.id.textview_pai_custom_pc_ip);
        textview_pai_connect_pc_state = rootView.findViewById(R.id.textview_pai_connect_pc_state);
        button_pai_auto_find_ip       = rootView.findViewById(R.id.button_pai_auto_find_ip);
        button_pai_dev_connect_check  = rootView.findViewById(R.id.button_pai_dev_connect_check);
        button_pai_use_custom_ip      = rootView.findViewById(R.id.button_pai_use_custom_ip);
        textview_pai_ftp_ip           = rootView.findViewById(R.id.textview_pai_ftp_ip);
        checkbox_pic_auto_upload      = rootView.findViewById(R.id.checkbox_pic_auto_upload);
        checkbox_save_pic_to_phone    = rootView.findViewById(R.id.checkbox_save_pic_to_phone);
        edit_pai_ftp_username         = rootView.findViewById(R.id.edit_pai_ftp_username);
        edit_pai_ftp_password         = rootView.findViewById(R.id.edit_pai_ftp_password);

        // Load preferences
        MyUtils.InitPhoneCode(getActivity().getApplicationContext());
        android.content.SharedPreferences prefs =
                MainActivity.getAppContext().getSharedPreferences("pai_config",
                        android.content.Context.MODE_PRIVATE);
        // Both switches are off when nothing has been saved yet.
        MyUtils.pic_auto_upload   = prefs.getBoolean("pic_auto_upload",   false);
        MyUtils.save_pic_to_phone = prefs.getBoolean("save_pic_to_phone", false);

        // setChecked runs before the listener is attached, so restoring the saved state shows no
        // toast and writes nothing.
        checkbox_pic_auto_upload.setChecked(MyUtils.pic_auto_upload);
        checkbox_pic_auto_upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean bCheck) {
                // Each toggle updates the static that other code reads and saves it at once.
                // apply() writes to disk asynchronously.
                MyUtils.pic_auto_upload = bCheck;
                android.content.SharedPreferences.Editor ed =
                        MainActivity.getAppContext().getSharedPreferences("pai_config",
                                android.content.Context.MODE_PRIVATE).edit();
                ed.putBoolean("pic_auto_upload", bCheck);
                ed.apply();
                Toast.makeText(getActivity(),
                        bCheck ? "开启自动传输图像" : "关闭自动传输图像", Toast.LENGTH_SHORT).show();
            }
        });

        checkbox_save_pic_to_phone.setChecked(MyUtils.save_pic_to_phone);
        checkbox_save_pic_to_phone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean bCheck) {
                MyUtils.save_pic_to_phone = bCheck;
                android.content.SharedPreferences.Editor ed =
                        MainActivity.getAppContext().getSharedPreferences("pai_config",
                                android.content.Context.MODE_PRIVATE).edit();
                ed.putBoolean("save_pic_to_phone", bCheck);
                ed.apply();
                Toast.makeText(getActivity(),
                        bCheck ? "手机保存图像" : "手机不保存图像", Toast.LENGTH_SHORT).show();
            }
        });

        // The computer IP shown at this point is whatever strPaiClientIP held before. onResume
        // calls updateUI again after the saved IP below has been loaded.
        updateUI();

        // Set device IP and name
        String localIp = MyUtils.getLocalIpAddress();
        textview_pai_dev_IP.setText(localIp);
        textview_pai_ftp_ip.setText(localIp);
        textview_pai_dev_name.setText(MyUtils.GetDeviceName());

        // 读取已保存的电脑端 IP
        android.content.SharedPreferences ipPrefs =
                MainActivity.getAppContext().getSharedPreferences("pai_config",
                        android.content.Context.MODE_PRIVATE);
        // With no saved IP, the default "" leaves the field blank and makes the static an empty
        // string rather than null.
        String savedIP = ipPrefs.getString("pai_server_ip", "");
        textview_pai_custom_pc_ip.setText(savedIP);
        MyUtils.strPaiClientIP = savedIP;

        // Load FTP credentials
        String ftpUser = ipPrefs.getString("pai_ftp_username", "Pai");
        String ftpPass = ipPrefs.getString("pai_ftp_password", "123456");
        edit_pai_ftp_username.setText(ftpUser);
        edit_pai_ftp_password.setText(ftpPass);

        // ── 自动搜索按钮：发送 udp_discover ───────────────────────────────────
        button_pai_auto_find_ip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity act = (MainActivity) getActivity();
                if (act != null) {
                    // Only the discovery request is sent here. A computer IP that is later
                    // broadcast as UDP_IP_FOUND is handled by udpIpFoundReceiver.
                    act.sendUdpDiscover();
                    Toast.makeText(getActivity(), "正在搜索电脑端...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ── 连接按钮：保存 IP 并重连 WS ──────────────────────────────────────
        button_pai_dev_connect_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are removed before the value is stored or used.
                String ip = textview_pai_custom_pc_ip.getText().toString().trim();
                // The static and the saved pai_server_ip are updated before the empty check.
                // Connecting with a blank field therefore clears the saved address but does not
                // reconnect.
                MyUtils.strPaiClientIP = ip;
                // 持久化
                android.content.SharedPreferences.Editor ed =
                        MainActivity.getAppContext()
                                .getSharedPreferences("pai_config",
                                        android.content.Context.MODE_PRIVATE).edit();
                ed.putString("pai_server_ip", ip);
                ed.apply();
                // 重连 WS
                MainActivity act = (MainActivity) getActivity();
                if (ip.isEmpty()) {
                    Toast.makeText(getActivity(), "请输入电脑端IP", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (act != null) {
                    act.reconnectWs(ip);
                }
                Toast.makeText(getActivity(), "正在连接 " + ip + " ...", Toast.LENGTH_SHORT).show();
            }
        });

        // ── FTP 按钮 ──────────────────────────────────────────────────────────
        View ftpRestartBtn = rootView.findViewById(R.id.button_pai_ftp_restart);
        ftpRestartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.RestartFtpServer();
            }
        });

        View ftpResetBtn = rootView.findViewById(R.id.button_pai_ftp_reset);
        ftpResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(getActivity(), AppSetupFtpActivity.class);
                // The request code lets the Activity tell this result apart from others it
                // receives.
                getActivity().startActivityForResult(newIntent, REQ_CODE_SETUP_FTP);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receivers are active only between onResume and onPause, so broadcasts sent while
        // paused are lost. The updateUI call below picks up any state changed meanwhile.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                wsStateReceiver, new IntentFilter("com.example.paicam.WS_STATE_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                udpIpFoundReceiver, new IntentFilter("com.example.paicam.UDP_IP_FOUND"));
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each receiver registered in onResume is unregistered here, which keeps registrations
        // paired across pause and resume cycles.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(wsStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(udpIpFoundReceiver);
    }

    /** 根据 WS 连接状态更新 UI 文本和颜色 */
    public void updateUI() {
        // updateUI is public and is called from receivers and the Handler, so it may run before
        // onCreateView has assigned the views.
        if (textview_pai_connect_pc_state == null) return;
        if (MyUtils.isWsConnected()) {
            textview_pai_connect_pc_state.setText("已连接电脑端");
            textview_pai_connect_pc_state.setTextColor(0xFF00AA00); // 绿色
        } else {
            textview_pai_connect_pc_state.setText("未连接电脑端");
            textview_pai_connect_pc_state.setTextColor(Color.RED);
        }
        // 电脑端IP显示
        if (textview_pai_pc_ip != null) {
            String ip = MyUtils.strPaiClientIP;
            // A null IP is shown as an empty field.
            textview_pai_pc_ip.setText(ip != null && !ip.isEmpty() ? ip : "");
        }
    }

    /** 由 AppSetupFtpActivity 返回后调用 */
    public void onFtpSetupResult() {
        // Before the view exists there is nothing to fill. Otherwise the FTP login is read again
        // from pai_config, with the same defaults as onCreateView.
        if (edit_pai_ftp_username == null) return;
        android.content.SharedPreferences prefs =
                MainActivity.getAppContext().getSharedPreferences("pai_config",
                        android.content.Context.MODE_PRIVATE);
        edit_pai_ftp_username.setText(prefs.getString("pai_ftp_username", "Pai"));
        edit_pai_ftp_password.setText(prefs.getString("pai_ftp_password", "123456"));
    }

}
