/*
 * Runs as a foreground service that keeps a PTP camera session and its PC-side links alive whether
 * or not an Activity is showing. onCreate enters the foreground, holds a partial wake lock, starts
 * PTP with this service as the camera listener, and loads settings from the pai_config preferences
 * into MyUtils statics. It then starts the log timer, the UDP discovery thread, the WebSocket
 * client and the FTP server, and onDestroy stops them. Camera callbacks are re-posted to the main
 * thread and reach the SessionView only while an Activity has registered through the binder.
 * Photos from the camera or from FTP uploads go into the MyUtils image queue, and a single
 * background chain uploads them when auto-upload is on. WebSocket and UDP events arrive through
 * serviceHandler, and a newly discovered PC address triggers a WebSocket reconnect.
 */
package com.example.paicam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.paicam.ptp.Camera;
import com.example.paicam.ptp.PtpService;
import com.example.paicam.ptp.model.LiveViewData;
import com.example.paicam.ptp.model.ObjectInfo;
import com.example.paicam.util.MyUtils;
import com.example.paicam.view.SessionView;
import com.example.paicam.view.TabletSessionFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台相机服务（Foreground Service）
 *
 * 职责：
 *  - 实现 Camera.CameraListener，持有 Camera 实例（后台也能收事件）
 *  - 持有 UDPBroadCast / WsClient / FtpServer 生命周期
 *  - 前台 Activity 通过 Binder 接入，获取 Camera 并注册 UI 回调
 *  - Activity 不可见时跳过实时画面刷新
 */
public class CameraBackgroundService extends Service
        implements Camera.CameraListener,
                   Camera.StorageInfoListener,
                   Camera.RetrieveImageInfoListener,
                   Camera.RetrieveImageListener {

    private static final String TAG        = "CameraBackgroundService";
    /**
     * Used only on Android O and later, both to create the notification channel and to build the
     * foreground notification on it.
     */
    private static final String CHANNEL_ID = "pai_cam_channel";
    /**
     * Passed to startForeground, so the running-service notification always carries this ID.
     */
    private static final int    NOTIF_ID   = 1001;
    private static final String WS_PATH    = "/ws";
    /**
     * Both the initial client in onCreate and every reconnectWs use this port and path, so the PC
     * endpoint is the current IP at port 8765 under /ws.
     */
    private static final int    WS_PORT    = 8765;

    /** 静态相机引用，供无法绑定服务的地方访问 */
    private static Camera sStaticCamera;

    // ===== Binder（供 Activity 接入） =====
    private final IBinder binder = new LocalBinder();

    /**
     * Bound Activities receive this in-process binder, and getService gives them the live service
     * so they can call registerSessionView, getCamera, wsSend and the other public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public CameraBackgroundService getService() { return CameraBackgroundService.this; }
    }

    // ===== 核心组件 =====
    private PtpService   ptp;
    /**
     * Set in onCameraStarted and cleared in onCameraStopped, so null means there is no active
     * camera session. registerSessionView and the storage callbacks check it before use.
     */
    private Camera       camera;           // 相机引用（后台也持有，收事件）
    /**
     * Acquired once in onCreate with no timeout and released in onDestroy only if it is still
     * held.
     */
    private PowerManager.WakeLock wakeLock;

    private UDPBroadCast udpThread;
    /**
     * Replaced by a new instance on each reconnectWs, so wsSend and isWsConnected read the field
     * each time instead of keeping a reference.
     */
    private WsClient     wsClient;
    private FtpServer    ftpServer;

    /**
     * Created by startTimers and cancelled and nulled by stopTimers.
     */
    private Timer        timerLog2Server;

    // ===== 前台 UI 回调（Activity 可见时赋值，不可见时置 null） =====
    private SessionView    sessionView;
    /**
     * Kept after unregisterSessionView, so a camera that starts later still gets the sample size
     * from the last registered settings.
     */
    private AppSettings    appSettings;
    /** 用于 UpdateConnectPCState()、TestConnection() 等 UI 操作 */
    private TabletSessionFragment tabletSessionFrag;
    /**
     * Activity 是否可见。
     * true  → 正常分发实时画面到 SessionView
     * false → 跳过实时画面刷新
     */
    private boolean isActivityResumed = false;

    // ===== 主线程 Handler，用于切换到主线程执行 UI 回调 =====
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ===== 存储 & 对象 ID（供 StorageInfoListener 使用） =====
    private final ArrayList<Integer> mStorages  = new ArrayList<>();
    /**
     * Both lists only grow. Storage IDs come from onStorageFound and object handles from
     * onImageHandlesRetrieved, and onAllStoragesFound reads only the first storage ID.
     */
    private final ArrayList<Integer> mObjectIds = new ArrayList<>();

    private boolean pendingConnectTest = false;

    /** 后台上传链是否在运行：同一时刻只有一条链，依次上传队首图像 */
    private boolean mUploading = false;

    // ===== 服务端 Handler（处理 WS/UDP 消息） =====
    private final Handler serviceHandler = new Handler(Looper.getMainLooper()) {
        // The handler is built on the main looper, so the fragment calls and Toasts below run on
        // the UI thread. WebSocket events are routed by msg.what (2001 to 2004). Every other
        // message is routed by msg.arg1, with msg.obj read as JSON text.
        @Override
        public void handleMessage(Message msg) {
            // 2001~2004：WebSocket 已连接 / 收到消息 / 已关闭 / 出错
            if (msg.what == 2001) {
                Log.i(TAG, "WebSocket connected");
                // The fragment is null when no Activity is registered. In that case the state
                // change is still announced through broadcastWsState.
                if (tabletSessionFrag != null) tabletSessionFrag.UpdateConnectPCState();
                broadcastWsState();
                return;
            } else if (msg.what == 2002) {
                onWsMessage((String) msg.obj);
                return;
            } else if (msg.what == 2003) {
                Log.i(TAG, "WebSocket closed");
                if (tabletSessionFrag != null) tabletSessionFrag.UpdateConnectPCState();
                broadcastWsState();
                return;
            } else if (msg.what == 2004) {
                Log.w(TAG, "WebSocket error: " + msg.obj);
                if (tabletSessionFrag != null) tabletSessionFrag.UpdateConnectPCState();
                broadcastWsState();
                return;
            }

            // Records whether msg.obj parsed as JSON. Text that is not JSON is still shown or
            // logged after the try block, according to arg1.
            boolean bJson = true;
            try {
                String strMsg = (String) msg.obj;
                JSONObject jsonObj = new JSONObject(strMsg);
                // arg1 1000 carries a user-facing "message". If that key is missing, getString
                // throws, and the raw text is shown by the fallback below instead.
                if (msg.arg1 == 1000) {
                    String message = jsonObj.getString("message");
                    MyUtils.ShowInfo(getApplicationContext(), message);
                } else if (msg.arg1 == 1001) {
                    // If the "ip" key is missing, the value becomes an empty string, and an empty
                    // value is ignored: nothing is stored, shown or reconnected.
                    String ip = jsonObj.has("ip") ? jsonObj.getString("ip") : "";
                    // Only a non-empty IP that differs from the stored one updates
                    // MyUtils.strPaiClientIP, notifies listeners, starts a connection test and
                    // reconnects the WebSocket. A repeated discovery reply with the same IP just
                    // shows a short notice.
                    if (!ip.isEmpty() && !ip.equals(MyUtils.strPaiClientIP)) {
                        MyUtils.strPaiClientIP = ip;
                        MyUtils.ShowInfoShort("已发现电脑端：" + ip);
                        MyUtils.BroadCastRefresh(CameraBackgroundService.this, 1001, ip);

                        // 通知前台（LocalBroadcast）
                        Intent intent = new Intent("com.example.paicam.UDP_IP_FOUND");
                        // Local receivers registered for the UDP_IP_FOUND action get the new
                        // address in the "ip" extra.
                        intent.putExtra("ip", ip);
                        LocalBroadcastManager.getInstance(CameraBackgroundService.this).sendBroadcast(intent);

                        // 若 Activity 可见，触发网络连接测试
                        if (tabletSessionFrag != null) {
                            // The whole discovery reply is passed on, not just the IP, so the
                            // fragment can read any other fields it needs for the test.
                            tabletSessionFrag.TestConnection(jsonObj);
                        }
                        // IP 变了，重连 WebSocket
                        reconnectWs(ip);
                    } else if (!ip.isEmpty()) {
                        MyUtils.ShowInfoShort("电脑端IP未变化：" + ip);
                    }
                } else if (msg.arg1 == -2) {
                    // arg1 -2 means log-only: valid JSON is written to the app log and never shown
                    // to the user.
                    MyUtils.Log(strMsg);
                } else {
                    // Any other arg1 with valid JSON shows the raw string unchanged.
                    MyUtils.ShowInfo(getApplicationContext(), strMsg);
                }
            } catch (JSONException e) {
                bJson = false;
            }
            // Fallback for text that failed to parse. For example, obj "timeout" with arg1 0 is
            // shown as info, while the same text with arg1 -2 is only logged.
            if (!bJson && msg.arg1 != -2) {
                MyUtils.ShowInfo(getApplicationContext(), (String) msg.obj);
            } else if (!bJson) {
                MyUtils.Log((String) msg.obj);
            }
        }
    };

    // ========================================================================
    // Service 生命周期
    // ========================================================================

    @Override
    public void onCreate() {
        // Order matters here. The foreground notification is posted first, then PTP is started,
        // and settings are loaded before the WebSocket client is built from the stored IP.
        super.onCreate();
        Log.i(TAG, "onCreate");

        // 进入前台服务
        startForegroundWithNotification();

        // 申请 WakeLock，防止锁屏后 CPU 休眠
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "paicam:background");
        // This is a partial wake lock, so the CPU keeps running for PTP and network work while the
        // screen is off.
        wakeLock.acquire();

        // 初始化 PTP（相机通信在后台持续进行）
        ptp = PtpService.Singleton.getInstance(this);
        ptp.start();
        // Registering the service rather than an Activity means camera events keep arriving when
        // no UI is bound.
        ptp.setCameraListener(this);   // Service 接收相机事件

        // 读取各项配置
        SharedPreferences prefs = getSharedPreferences("pai_config", MODE_PRIVATE);
        // Defaults to an empty string until a UDP reply supplies an address. The WebSocket created
        // below is then built with that empty host until reconnectWs replaces it.
        MyUtils.strPaiClientIP  = prefs.getString("pai_server_ip", "");
        // These flags are read by the FTP and camera image paths and by the upload chain to decide
        // whether to upload and whether to copy images to the gallery.
        MyUtils.pic_auto_upload = prefs.getBoolean("pic_auto_upload", false);
        MyUtils.save_pic_to_phone = prefs.getBoolean("save_pic_to_phone", false);

        MyUtils.TimerInit();
        MyUtils.Log2Pa100("", "PaiApp Start (Service)");

        // 启动各个后台组件
        startTimers();
        // The UDP thread reports replies through serviceHandler, where arg1 1001 carries a
        // discovered PC address. As a daemon thread it does not keep the JVM alive on its own.
        udpThread = new UDPBroadCast(getApplicationContext(), serviceHandler);
        udpThread.setDaemon(true);
        udpThread.start();

        // The first connection attempt uses the saved IP. Later attempts go through reconnectWs
        // once discovery reports a different address.
        wsClient = new WsClient(MyUtils.strPaiClientIP, WS_PORT, WS_PATH, serviceHandler);
        wsClient.connect();

        startFtpServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent 携带 USB 设备信息
        if (intent != null && intent.hasExtra(UsbManager.EXTRA_DEVICE)) {
            // Only start intents that carry a USB device are forwarded to PTP. Intents without
            // that extra, or the null intent after a sticky restart, simply keep the service
            // running.
            ptp.initialize(this, intent);
        }
        // START_STICKY：服务被杀后系统自动重启
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same LocalBinder, so all bound components share this one
        // service instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Teardown stops the log timer, the FTP server and the WebSocket, then releases the wake
        // lock. PTP is shut down last.
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // 停止各个组件
        stopTimers();
        stopFtpServer();
        if (wsClient != null) { wsClient.disconnect(); }
        // 释放 WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // 解注册 CameraListener 并关闭 PTP
        ptp.setCameraListener(null);
        ptp.shutdown();
    }

    // ========================================================================
    // 前台通知
    // ========================================================================

    private void startForegroundWithNotification() {
        // Notification channels exist only from API 26. IMPORTANCE_LOW keeps the persistent
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "拍利友图传", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("相机连接后台服务");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }

        // 点击通知返回主界面
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is added from API 23. Platforms targeting API 31 or later reject a
        // PendingIntent that sets neither mutability flag.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // The channel ID is passed only where channels exist, matching the channel created above.
        Notification notification = new Notification.Builder(this,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? CHANNEL_ID : null)
                .setContentTitle("拍利友图传助手")
                .setContentText("相机服务运行中")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentIntent(pi)
                .build();

        // This puts the service in the foreground state with the notification above, which lets it
        // keep running in the background.
        startForeground(NOTIF_ID, notification);
    }

    // ========================================================================
    // Timers
    // ========================================================================

    private void startTimers() {
        // 日志上传（5 秒）
        timerLog2Server = new Timer();
        // The task runs on the Timer's own thread every 5 s after an initial 5 s delay. Each run
        // takes at most one entry from the head of MyUtils.mListLog2Server and posts it to
        // /appLog, so a backlog of 12 entries drains in about a minute.
        timerLog2Server.schedule(new TimerTask() {
            @Override
            public void run() {
                if (MyUtils.mListLog2Server.size() > 0) {
                    String log = MyUtils.mListLog2Server.get(0);
                    MyUtils.mListLog2Server.remove(0);
                    MyUtils.HttpPostString("/appLog", log);
                }
            }
        }, 5000, 5000);
    }

    private void stopTimers() {
        // Cancelling stops future runs, and nulling the field lets startTimers create a fresh
        // Timer later.
        if (timerLog2Server != null) {
            timerLog2Server.cancel();
            timerLog2Server = null;
        }
    }


    // ========================================================================
    // WebSocket
    // ========================================================================

    public void reconnectWs(String ip) {
        // The old client is disconnected before its replacement is created, and the field then
        // points at the new client for the new IP.
        if (wsClient != null) wsClient.disconnect();
        wsClient = new WsClient(ip, WS_PORT, WS_PATH, serviceHandler);
        wsClient.connect();
    }

    // ========================================================================
    // FTP Server
    // ========================================================================

    public void startFtpServer() {
        // Stopping first turns a repeat call into a restart, instead of building a second server
        // on the same port.
        stopFtpServer();
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();
            // Control connections use port 9223. Passive data connections are given ports 10251 to
            // 10500.
            listenerFactory.setPort(9223);

            DataConnectionConfigurationFactory dccf = new DataConnectionConfigurationFactory();
            dccf.setIdleTime(0);
            dccf.setPassivePorts("10251-10500");
            listenerFactory.setDataConnectionConfiguration(dccf.createDataConnectionConfiguration());
            serverFactory.addListener("default", listenerFactory.createListener());

            Map<String, Ftplet> ftplets = new HashMap<>();
            // The Ftplet hooks announce client connect and disconnect as FTP_STATE_CHANGED
            // broadcasts and hand each finished upload to onFtpFileReceived.
            ftplets.put("paiFtplet", new DefaultFtplet() {
                @Override
                public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
                    broadcastFtpState(true);
                    return super.onConnect(session);
                }

                @Override
                public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
                    broadcastFtpState(false);
                    return super.onDisconnect(session);
                }

                @Override
                public FtpletResult onUploadEnd(FtpSession session, FtpRequest request)
                        throws FtpException, IOException {
                    // The working directory is virtual and relative to the user's home, which is
                    // rootPath below. The real path is therefore the same root plus the virtual
                    // directory plus the file argument. Doubled slashes in the joined string are
                    // accepted by the file system.
                    String path = session.getFileSystemView().getWorkingDirectory().getAbsolutePath();
                    String file = request.getArgument();
                    // The external-files-or-cache fallback must match the rootPath used as the FTP
                    // home directory, or the computed path would not point at the uploaded file.
                    String filePath = (getExternalFilesDir(null) != null
                            ? getExternalFilesDir(null) : getCacheDir()).getAbsolutePath()
                            + "/" + path + "/" + file;
                    // This hook runs on an FTP server thread. onFtpFileReceived moves the work to
                    // the main thread.
                    onFtpFileReceived(filePath, file);
                    return super.onUploadEnd(session, request);
                }
            });
            serverFactory.setFtplets(ftplets);

            SharedPreferences sp = getSharedPreferences("pai_config", MODE_PRIVATE);
            // The username and password come from pai_config, with built-in defaults when they are
            // unset.
            String ftpUsername = sp.getString("pai_ftp_username", "Pai");
            String ftpPassword = sp.getString("pai_ftp_password", "123456");
            String rootPath = (getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getCacheDir()).getAbsolutePath();
            String userFile = rootPath + "/user.pro";

            // This is the properties text read by the user manager. It has one block for the
            // configured user, whose password is stored as the MyUtils.MD5Encode hash, and one for
            // the anonymous user. Both blocks share the same home directory, write permission and
            // login and rate limits.
            String userConfig =
                    "ftpserver.user." + ftpUsername + ".userpassword=" + MyUtils.MD5Encode(ftpPassword) + "\n" +
                    "ftpserver.user." + ftpUsername + ".homedirectory=" + rootPath + "\n" +
                    "ftpserver.user." + ftpUsername + ".enableflag=true\n" +
                    "ftpserver.user." + ftpUsername + ".writepermission=true\n" +
                    "ftpserver.user." + ftpUsername + ".maxloginnumber=20\n" +
                    "ftpserver.user." + ftpUsername + ".maxloginperip=10\n" +
                    "ftpserver.user." + ftpUsername + ".idletime=1800000\n" +
                    "ftpserver.user." + ftpUsername + ".uploadrate=4800000\n" +
                    "ftpserver.user." + ftpUsername + ".downloadrate=4800000\n" +
                    "\n" +
                    "ftpserver.user.anonymous.userpassword=\n" +
                    "ftpserver.user.anonymous.homedirectory=" + rootPath + "\n" +
                    "ftpserver.user.anonymous.enableflag=true\n" +
                    "ftpserver.user.anonymous.writepermission=true\n" +
                    "ftpserver.user.anonymous.maxloginnumber=20\n" +
                    "ftpserver.user.anonymous.maxloginperip=10\n" +
                    "ftpserver.user.anonymous.idletime=1800000\n" +
                    "ftpserver.user.anonymous.uploadrate=4800000\n" +
                    "ftpserver.user.anonymous.downloadrate=4800000\n";

            // The factory reads users from a file, so the text is written out first. FileWriter
            // replaces any earlier copy.
            FileWriter fw = new FileWriter(new File(userFile));
            fw.write(userConfig);
            fw.flush();
            fw.close();

            PropertiesUserManagerFactory umFactory = new PropertiesUserManagerFactory();
            umFactory.setFile(new File(userFile));
            // The user manager is created from the file here, before the server starts and before
            // the file is deleted below.
            serverFactory.setUserManager(umFactory.createUserManager());

            ftpServer = serverFactory.createServer();
            ftpServer.start();
            // The properties file is removed once the server is running.
            MyUtils.DeleteFile(userFile);
            Log.i(TAG, "FTP server started on port 9223");
        } catch (Exception e) {
            Log.e(TAG, "startFtpServer error: " + e.getMessage());
            MyUtils.PostExceptionToCloud(e);
        }
    }

    public void stopFtpServer() {
        // stop is skipped for a server that is already stopped, and the field is cleared in every
        // case so a later start builds a new one.
        if (ftpServer != null && !ftpServer.isStopped()) {
            ftpServer.stop();
        }
        ftpServer = null;
    }

    /**
     * Called on the FTP thread and re-posted to the main thread, because it touches the fragment
     * and the shared image queue.
     */
    private void onFtpFileReceived(String filePath, String fileName) {
        // 切换到主线程处理 bitmap 和 UI
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MyUtils.ShowInfoShort("FTP接收到文件：" + fileName);
                byte[] rawData = null;
                try {
                    File file = new File(filePath);
                    try (FileInputStream fis = new FileInputStream(file)) {
                        // The buffer is sized from the file length, and the bytes are kept as the
                        // raw JPEG sent with uploads. If reading fails, rawJpeg stays null but
                        // decoding is still tried.
                        rawData = new byte[(int) file.length()];
                        fis.read(rawData);
                    }
                } catch (Exception e) {
                    MyUtils.PostExceptionToCloud(e);
                }
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                // A file that does not decode as an image returns early. It is not queued or
                // uploaded, and the delete at the end of this method is not reached.
                if (bmp == null) {
                    Log.w(TAG, "onFtpFileReceived: decode failed for " + filePath);
                    return;
                }
                // ImageItem is an inner class of MyUtils, so it is created through the
                // MyUtils.mUtils instance.
                MyUtils.ImageItem item = MyUtils.mUtils.new ImageItem();
                item.bmp      = bmp;
                item.rawJpeg  = rawData;
                item.file     = (fileName != null && !fileName.isEmpty()) ? fileName : "photo.jpg";
                // The item is queued before any upload starts, because the upload chain pops the
                // queue head after each send.
                MyUtils.PushImageItem(item);
                // 若 Activity 可见，叠加显示到前台
                if (tabletSessionFrag != null) {
                    tabletSessionFrag.onFtpImageReceived(bmp);
                }

                // 开启自动上传时执行上传
                if (MyUtils.pic_auto_upload) {
                    // If a chain is already running, this call only relies on the item being
                    // queued, and the chain reaches it later.
                    uploadPictureInBackground(item);
                }

                if (MyUtils.save_pic_to_phone) {
                    try {
                        // This runs before the delete below, because insertImage reads the picture
                        // from filePath.
                        MediaStore.Images.Media.insertImage(getContentResolver(),
                                filePath, fileName, "拍利友保存图像");
                    } catch (Exception e) {
                        MyUtils.PostExceptionToCloud(e);
                    }
                }
                // The received file is deleted once its bytes and bitmap are held in memory.
                MyUtils.DeleteFile(filePath);
            }
        });
    }

    // ========================================================================
    // WebSocket 消息处理
    // ========================================================================

    private void onWsMessage(String text) {
        // Messages are dispatched first on "type": "template" is handled and returns. Everything
        // else is dispatched on "cmd". Missing keys become empty strings.
        Log.i(TAG, "ws message: " + text);
        try {
            JSONObject json = new JSONObject(text);
            String cmd = json.optString("cmd", "");
            String type = json.optString("type", "");

            // ── 模板消息 ──
            if ("template".equals(type)) {
                // The server's list replaces the local one entirely. A message without a
                // "templates" array leaves the lists untouched but still sends dev-info and the
                // refresh broadcast.
                JSONArray templates = json.optJSONArray("templates");
                if (templates != null) {
                    // 以服务器端的全量列表为准，
                    // 只保留仍然存在的 key，移除已从服务器端删除的模板
                    MyUtils.mTemplateList.clear();
                    for (int i = 0; i < templates.length(); i++) {
                        String tmpl = templates.optString(i);
                        MyUtils.mTemplateList.add(tmpl);
                        // New templates start checked, while known ones keep the user's choice.
                        // For example, with checked {A:true, B:false} and a server list [B, C],
                        // the result is list [B, C] and checked {B:false, C:true}, and A is
                        // dropped by retainAll below.
                        if (!MyUtils.mTemplateChecked.containsKey(tmpl)) {
                            // 新增模板：默认勾上
                            MyUtils.mTemplateChecked.put(tmpl, true);
                        }
                    }
                    // 移除已不存在的模板对应的勾选记录
                    MyUtils.mTemplateChecked.keySet().retainAll(MyUtils.mTemplateList);
                }
                Log.i(TAG, "templates updated: " + MyUtils.mTemplateList.size());
                // Reporting right away lets the server see the checked subset of the new list.
                sendDevInfo();  // 模板更新后向服务端上报 dev-info
                // 通知前台 UI 刷新模板 Spinner
                Intent intent = new Intent("com.example.paicam.TEMPLATE_UPDATE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;
            }

            // ── 命令消息 ──
            switch (cmd) {
                case "reprint": {
                    // 远程重印：复用最后一张本地图像，重新走上传打印流程（不拍照）
                    int count = json.optInt("count", 1);
                    // Peek leaves the queue unchanged, so a reprint does not disturb the
                    // auto-upload chain. A missing "count" means one print, and if the queue is
                    // empty the command does nothing.
                    MyUtils.ImageItem reprintItem = MyUtils.PeekImageItem();
                    if (reprintItem != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<Bitmap> list = new ArrayList<>();
                                list.add(reprintItem.bmp);
                                Map<String, String> mapPara = new HashMap<>();
                                mapPara.put("print_count", "" + count);
                                // Only the last path segment of the stored name is sent. An empty
                                // or null name becomes photo.jpg.
                                mapPara.put("file_name", reprintItem.file != null && !reprintItem.file.isEmpty() ? new File(reprintItem.file).getName() : "photo.jpg");
                                mapPara.put("dev_name",  MyUtils.GetDeviceName());
                                mapPara.put("template_name", MyUtils.getCheckedTemplateJson());
                                // The upload blocks on network I/O, so it runs on its own thread
                                // rather than on the main looper.
                                MyUtils.HttpUploadPhotos(mapPara, list, reprintItem.rawJpeg, null, 6);
                            }
                        }).start();
                    }
                    break;
                }
                case "notify": {
                    // 通知提示：用于信息传递
                    String msg = json.optString("message", "");
                    if (!msg.isEmpty()) {
                        // A "notify" message shows its "message" text, if any, to the user.
                        MyUtils.ShowInfo(getApplicationContext(), msg);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tabletSessionFrag != null) {
                            }
                        }
                    });
                    break;
                }
                default:
                    // 未识别命令：广播 ws 消息给本地订阅者（如前台 Activity）
                    MyUtils.BroadCastRefresh(this, 2001, text);
                    break;
            }
        } catch (JSONException e) {
            // A malformed message is logged and otherwise ignored.
            Log.w(TAG, "onWsMessage parse error: " + e.getMessage());
        }
    }

    /**
     * 通过 WebSocket 主动发送 JSON 文本（由 Activity 调用）
     */
    public void wsSend(String text) {
        // Does nothing while no client exists. Otherwise the text goes to whichever client
        // reconnectWs installed last.
        if (wsClient != null) wsClient.send(text);
    }

    /**
     * 向服务端上报设备信息（dev-info），已勾选的模板列表随 template-name 字段一起发送。
     */
    public void sendDevInfo() {
        // Builds a message of the form type dev-info, with data holding the device name and an
        // array of checked templates. For example, list [A, B] with checked {A:true} gives
        // template-name ["A"]. A template with no map entry counts as unchecked.
        try {
            // 模板复选框：仅传递已勾选的模板数组
            JSONArray jArray = new JSONArray();
            for (String tmpl : MyUtils.mTemplateList) {
                Boolean check = MyUtils.mTemplateChecked.get(tmpl);
                if (check != null && check) {
                    jArray.put(tmpl);
                }
            }
            JSONObject jData = new JSONObject();
            jData.put("dev-name",  MyUtils.GetDeviceName());
            jData.put("template-name", jArray);

            JSONObject jObj = new JSONObject();
            jObj.put("type", "dev-info");
            jObj.put("data", jData);
            wsSend(jObj.toString());
            Log.i(TAG, "sendDevInfo: " + jObj.toString());
        } catch (JSONException e) {
            Log.e(TAG, "sendDevInfo error: " + e.getMessage());
        }
    }

    /**
     * 返回 WebSocket 是否已连接，供 UI 显示连接状态。
     */
    public boolean isWsConnected() {
        // True only when a client exists and reports itself connected.
        return wsClient != null && wsClient.isConnected();
    }

    // ========================================================================
    // UDP
    // ========================================================================

    public void sendUdpDiscover() {
        // Does nothing if the UDP thread was never created.
        if (udpThread != null) udpThread.sendDiscover();
    }

    // ========================================================================
    // 广播状态（LocalBroadcast，供 Activity 更新状态栏）
    // ========================================================================

    private void broadcastWsState() {
        // Receivers must filter on this exact action. No state is attached, so they query
        // isWsConnected.
        Intent intent = new Intent("com.example.paicam.WS_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastFtpState(boolean connected) {
        // The "connected" extra is true on each client connect and false on each disconnect.
        Intent intent = new Intent("com.example.paicam.FTP_STATE_CHANGED");
        intent.putExtra("connected", connected);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ========================================================================
    // Activity 绑定 / 解绑 UI
    // ========================================================================

    /**
     * 前台 Activity 绑定时调用，注册 UI 回调并立即发送当前已知状态
     */
    public void registerSessionView(SessionView view, AppSettings settings,
                                    TabletSessionFragment frag) {
        // Holding the Activity's view, settings and fragment lets camera, WebSocket and FTP events
        // reach the UI while it is registered.
        this.sessionView     = view;
        this.appSettings     = settings;
        this.tabletSessionFrag = frag;
        // 通知 UI 刷新电脑端连接状态
        if (tabletSessionFrag != null) {
            tabletSessionFrag.UpdateConnectPCState();
        }
        // 若相机已连接，立即补发 cameraStarted，保证 Activity 重建后 UI 能初始化
        if (camera != null) {
            // The sample size is applied again so a recreated Activity's settings take effect on a
            // session that is already running.
            if (appSettings != null) {
                camera.setCapturedPictureSampleSize(appSettings.getCapturedPictureSampleSize());
            }
            // A local copy is kept so the posted task reports the camera known at registration,
            // even if the field changes before the task runs.
            final Camera cam = camera;
            mainHandler.post(new Runnable() {
                @Override
                public void run() { if (sessionView != null) sessionView.cameraStarted(cam); }
            });
        }
    }

    public void unregisterSessionView() {
        // appSettings is kept, and live-view gating is handled separately through
        // setActivityResumed.
        this.sessionView = null;
        this.tabletSessionFrag = null;
    }

    public void setActivityResumed(boolean resumed) {
        // onLiveViewData reads this flag both before posting and on the main thread.
        this.isActivityResumed = resumed;
    }

    // ========================================================================
    // PTP 辅助
    // ========================================================================

    public void initializePtp(Context context, Intent intent) {
        // Lets an Activity that received the USB intent itself hand it to PTP.
        ptp.initialize(context, intent);
    }

    /** 供前台 Activity 获取 Camera 实例 */
    public Camera getCamera() { return camera; }

    /**
     * Mirrors the camera field and is updated by the same start and stop callbacks, for code that
     * holds no binding.
     */
    public static Camera getStaticCamera() { return sStaticCamera; }

    // ========================================================================
    // Camera.CameraListener 实现
    // （收事件写入，UI 刷新主线程，跳过不可见时的实时画面）
    // ========================================================================

    @Override
    public void onCameraStarted(final Camera cam) {
        // Storage discovery starts right away. It leads to onStorageFound, onAllStoragesFound,
        // image handles, image info and finally onImageRetrieved.
        Log.i(TAG, "onCameraStarted");
        this.camera = cam;
        sStaticCamera = cam;
        cam.retrieveStorages(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (appSettings != null) {
                    // The sample size is applied on the main thread, together with the UI
                    // notification.
                    cam.setCapturedPictureSampleSize(appSettings.getCapturedPictureSampleSize());
                }
                if (sessionView != null) sessionView.cameraStarted(cam);
            }
        });
    }

    @Override
    public void onCameraStopped(final Camera cam) {
        Log.i(TAG, "onCameraStopped");
        // Both references are cleared before the UI is notified, so getCamera returns null from
        // this point on.
        this.camera = null;
        sStaticCamera = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() { if (sessionView != null) sessionView.cameraStopped(cam); }
        });
    }

    @Override
    public void onNoCameraFound() {
        // No camera found only produces a log entry here.
        Log.i(TAG, "onNoCameraFound");
    }

    @Override
    public void onError(final String description) {
        // The Toast is shown even when no view is registered. A registered view is first disabled
        // and told the camera stopped.
        Log.e(TAG, "onError: " + description);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionView != null) {
                    sessionView.enableUi(false);
                    sessionView.cameraStopped(null);
                }
                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPropertyChanged(final int property, final int newValue) {
        // Property changes are forwarded only to a registered view and are dropped otherwise.
        mainHandler.post(new Runnable() {
            @Override
            public void run() { if (sessionView != null) sessionView.propertyChanged(property, newValue); }
        });
    }

    @Override
    public void onLiveViewStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionView != null) sessionView.liveViewStarted();
            }
        });
    }

    @Override
    public void onLiveViewStopped() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionView != null) sessionView.liveViewStopped();
            }
        });
    }

    /**
     * The flag is checked twice. The first check avoids posting frames while the UI is hidden. The
     * second catches a pause that happens between posting and running.
     */
    @Override
    public void onLiveViewData(final LiveViewData data) {
        // 后台模式（Activity 不可见）直接跳过，不做任何 UI/像素处理
        if (!isActivityResumed) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionView != null && isActivityResumed)
                    sessionView.liveViewData(data);
            }
        });
    }

    @Override
    public void onFocusPointsChanged() {
        // 无需处理
    }

    @Override
    public void onCapturedPictureReceived(final int objectHandle, final String filename,
            final Bitmap thumbnail, final Bitmap bitmap, final byte[] rawJpeg) {
        // With a view registered, the view receives the picture and decides what to do with it.
        // Without one, the picture is queued here and uploaded when auto-upload is on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionView != null) {
                    sessionView.capturedPictureReceived(objectHandle, filename, thumbnail, bitmap, rawJpeg);
                } else {
                    // 前端未显示（Activity 不可见/后台模式），直接将相机拍摄的图像入队并触发上传
                    if (bitmap == null) {
                        // With no decoded bitmap, nothing is queued in background mode.
                        Log.w(TAG, "onCapturedPictureReceived: bitmap is null, skip");
                        return;
                    }
                    MyUtils.ImageItem item = MyUtils.mUtils.new ImageItem();
                    item.bmp     = bitmap;
                    item.rawJpeg = rawJpeg;
                    // photo.jpg is used when the camera gives no name, matching the FTP path.
                    item.file    = (filename != null && !filename.isEmpty()) ? filename : "photo.jpg";
                    MyUtils.PushImageItem(item);
                    if (MyUtils.pic_auto_upload) {
                        uploadPictureInBackground(item);
                    }
                }
            }
        });
    }

    // ========================================================================
    // 背景图像上传
    // ========================================================================

    /**
     * 后台自动上传所收到的相机图像到电脑端。
     * <p>上传后调用 MyUtils.PopImage() 移出队首图像，若队列非空则继续上传。</p>
     */
    private void uploadPictureInBackground(MyUtils.ImageItem item) {
        // Without a known PC address there is no upload target. The item stays in the queue, and
        // no chain is started.
        if (MyUtils.strPaiClientIP == null || MyUtils.strPaiClientIP.isEmpty()) {
            Log.i(TAG, "uploadPictureInBackground: no server IP configured, skip");
            return;
        }
        // The lock on the service together with mUploading allows one chain at a time. If picture
        // B arrives while A is uploading, B is only queued. After A, the chain pops the head and
        // continues with B.
        synchronized (this) {
            // 已有上传链在运行：它传完当前图像后会接着上传队列中的这一张
            if (mUploading) return;
            mUploading = true;
        }
        // Background uploads always request a single print.
        item.count = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Bitmap> list = new ArrayList<>();
                list.add(item.bmp);
                Map<String, String> mapPara = new HashMap<>();
                mapPara.put("print_count",   "1");
                mapPara.put("file_name",      item.file != null && !item.file.isEmpty() ? new File(item.file).getName() : "photo.jpg");
                mapPara.put("dev_name",       MyUtils.GetDeviceName());
                mapPara.put("template_name",  MyUtils.getCheckedTemplateJson());

                Log.i(TAG, "uploadPictureInBackground: uploading to " + MyUtils.strPaiClientIP);
                // This blocks the worker thread. The result is only logged, and the head is popped
                // afterwards whether or not the upload succeeded.
                String result = MyUtils.HttpUploadPhotos(mapPara, list, item.rawJpeg, null, 6);
                Log.i(TAG, "uploadPictureInBackground: result=" + result);

                // 上传后移出队首图像
                MyUtils.PopImage();
                // 若队列还有图像，继续上传（Peek 不弹出）；加锁，使新到的图像不会另起一条链
                synchronized (CameraBackgroundService.this) {
                    // The flag is cleared and the next upload is started inside the same lock, so
                    // a newly arriving picture cannot start a second chain. The monitor is
                    // reentrant, so the recursive call takes it again and continues the chain on a
                    // new thread. If auto-upload was switched off, the chain ends and queued items
                    // wait.
                    mUploading = false;
                    if (MyUtils.pic_auto_upload && MyUtils.GetImageCount() > 0) {
                        MyUtils.ImageItem peekNext = MyUtils.PeekImageItem();
                        if (peekNext != null) {
                            uploadPictureInBackground(peekNext);
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void onBulbStarted() {
        // Bulb exposure is shown on the capture button: "0" at the start, then the elapsed
        // seconds, then "Fire" when it stops.
        mainHandler.post(new Runnable() {
            @Override
            public void run() { if (sessionView != null) sessionView.setCaptureBtnText("0"); }
        });
    }

    @Override
    public void onBulbExposureTime(final int secondsElapsed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() { if (sessionView != null) sessionView.setCaptureBtnText("" + secondsElapsed); }
        });
    }

    @Override
    public void onBulbStopped() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() { if (sessionView != null) sessionView.setCaptureBtnText("Fire"); }
        });
    }

    @Override
    public void onFocusStarted() {
        // Focus and object-added events are forwarded only while a view is registered.
        mainHandler.post(new Runnable() {
            @Override
            public void run() { if (sessionView != null) sessionView.focusStarted(); }
        });
    }

    @Override
    public void onFocusEnded(final boolean hasFocused) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() { if (sessionView != null) sessionView.focusEnded(hasFocused); }
        });
    }

    @Override
    public void onObjectAdded(final int objectHandle, final int format) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() { if (sessionView != null) sessionView.objectAdded(objectHandle, format); }
        });
    }

    @Override
    public void onPropertyDescChanged(int property, Object[] values) {
    }

    @Override
    public void onPropertyStateChanged(int property, boolean enabled) {
    }

    // ========================================================================
    // Camera.StorageInfoListener / RetrieveImageInfoListener / RetrieveImageListener
    // ========================================================================

    @Override
    public void onStorageFound(int storageId, String description) {
        // Called once per storage reported by the camera, before onAllStoragesFound.
        mStorages.add(storageId);
    }

    @Override
    public void onAllStoragesFound() {
        // Only the first storage is searched. With no storages found, the retrieval chain stops
        // here.
        if (camera != null && !mStorages.isEmpty()) {
            // 14337 = 0x3801，EXIF/JPEG 格式
            camera.retrieveImageHandles(this, mStorages.get(0), 14337);
        }
    }

    @Override
    public void onImageHandlesRetrieved(int[] objectHandles) {
        // Each handle is recorded and its info is requested. onImageInfoRetrieved then asks for
        // the full image, and each step is skipped if the camera has gone away.
        for (int handle : objectHandles) {
            mObjectIds.add(handle);
            if (camera != null) camera.retrieveImageInfo(this, handle);
        }
    }

    @Override
    public void onImageInfoRetrieved(int objectHandle, ObjectInfo objectInfo, Bitmap thumbnail) {
        // The info and thumbnail are not used. Only the handle is needed to fetch the full image.
        if (camera != null) camera.retrieveImage(this, objectHandle);
    }

    @Override
    public void onImageRetrieved(final int objectHandle, final Bitmap bitmap) {
        // The retrieved image is reported only by its dimensions and is not queued or stored.
        MyUtils.ShowInfoShort("width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
    }
}
