/*
 * Holds the app's shared static state and the helpers that work on it: connection status text and
 * colour, log queues, an image queue with a capped history, and template selections. The network
 * helpers use HttpURLConnection and block the calling thread, except HttpPostByThread. Some target
 * the client at strPaiClientIP and nPaiClientPort, and others target a URL passed in or held in a
 * field. Most failures become an empty or null result, and many are reported through
 * PostExceptionToCloud, which posts on its own thread. Toasts are shown from short-lived worker
 * threads that each prepare a Looper, and TimerInit starts a timer that drains mListLog2Pa100
 * every 10 seconds.
 */
package com.example.paicam.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.paicam.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything callers use is static. The single instance mUtils exists only because ImageItem is a
 * non-static inner class and needs an enclosing object to be created.
 */
public class MyUtils {

    // 全局：构编译时间
    public static String strBuildTime = "2026-03-26 22:54:17";

    // 全局：UI显示的连接电脑端状态
    public static String strPaiClientState = "未连接电脑端";
    /**
     * SetConnect2PCState always sets this together with strPaiClientState: blue with the connected
     * text, red with the disconnected text.
     */
    public static int	 iColorPaiClientState = Color.RED;
    public static boolean isWsConnected() { return wsConnected; }
    public static void setWsConnected(boolean value) { wsConnected = value; }
    /**
     * Volatile, so a value written by one thread is seen by others, such as the UI reading it
     * through SetConnect2PCState.
     */
    private static volatile boolean wsConnected = false;

    // 全局：推送日志到电脑端
    public static List<String> mListLog2Server = new Vector<String>();
    /**
     * Vector-backed, so single add and get calls are synchronized. Log2Pa100 appends to
     * mListLog2Pa100 and Log2Pa100Upload drains it; LogToServer only appends to mListLog2Server.
     */
    public static List<String> mListLog2Pa100 = new Vector<String>();

    // 全局：照片堆栈（当前未拍照图像在堆栈头上）
    public static Vector<ImageItem> mStackBitmap = new Vector<ImageItem>();

    /**
     * Newest entry sits at index 0. PushImageItem is the only method here that adds to it, and it
     * trims the list back to MAX_HISTORY entries.
     */
    public static Vector<ImageItem> mImageHistory = new Vector<ImageItem>();
    public static final int MAX_HISTORY = 50;

    public static List<String> mTemplateList = new Vector<String>();
    /**
     * getCheckedTemplateJson emits names in the order of mTemplateList. A name with no entry in
     * this map counts as unchecked.
     */
    public static Map<String, Boolean> mTemplateChecked = new LinkedHashMap<>();

    /**
     * Set to 1 after a successful HttpPost or HttpGet. Nothing in this class sets it back to 0.
     */
    public static int	nStateConnect2PC = 0;		// 0-断开，1-连接
    /**
     * Used only as the connect timeout. HttpUploadPhotos is the only method here that also sets a
     * read timeout.
     */
    public static int	nHttpConnectTimeout = 2000;	// 毫秒

    // 全局：拍照后是否自动上传，自动保存到手机
    public static boolean pic_auto_upload = false;
    public static boolean save_pic_to_phone = false;

    // 全局：拍照结果来源
    public static int ListType;

    /**
     * Replaced by the ANDROID_ID value once InitPhoneCode runs.
     */
    public static String strPhoneID = "-";
    /**
     * When this is empty, HttpPostString returns "" without connecting. HttpUploadPhotos and
     * GetData still build their URL from it.
     */
    public static String strPaiClientIP = "";
    /**
     * Used by GetPaiClientURL and HttpUploadPhotos. GetData uses its own fixed port instead.
     */
    public static int	 nPaiClientPort = 8088;

    // 云端日志与授权地址
    public static String strHttpPostPai_0_log = "http://acra.appvendor.example:20080/pai_0_log";
    /**
     * PostExceptionToCloud and PostLogToCloud send to strHttpPostPai_0_log through
     * HttpPostByThread.
     */
    public static String strHttpPostPai_1_log = "http://acra.appvendor.example:20080/pai_1_log";
    public static String strURLAddRecord = "http://www.appvendor.example:8082/addrecord";
    public static String strURLKTES = "http://www.appvendor.example:8081/license";
    public static String strURLKTPC = "http://www.appvendor.example:8082/license";

    // 实例化类
    public static MyUtils mUtils = new MyUtils();

    // 定时器
    public static Timer timer = null;
    /**
     * Both stay null until TimerInit runs, and that null check is what stops a second timer from
     * being created.
     */
    public static TimerTask timerTask = null;

    /**
     * Safe to call repeatedly: once a timer exists, later calls return at once. The task runs on
     * the Timer's own background thread, and Log2Pa100Upload returns early whenever the queue is
     * empty.
     */
    public static void TimerInit(){
        if (timer != null){
            return;
        }

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // 发送log
                Log2Pa100Upload();
            }
        };

        // 执行定时任务, 5秒后开始执行，每10秒一次
        timer.schedule(timerTask, 5000, 10000);
    }

    // 打开日志
    public static void Log(String strLog){
        // Every message goes to logcat at debug level under the tag "Pai".
        Log.d("Pai", strLog);
    }

    /**
     * Only queues the text; nothing here sends it.
     */
    public static void LogToServer(String strLog){
        mListLog2Server.add(strLog);
    }

    // 显示info
    public static void ShowInfo(final Context context, final String msg){
        // A null context or message is ignored rather than starting a thread.
        if (context == null || msg == null){
            return;
        }

        new Thread(new Runnable(){
            @Override
            public void run(){
                // Toast needs a Looper on the calling thread; prepare() gives this worker one and
                // loop() runs it until the toast has had its time (LENGTH_LONG, 3.5 s), then the
                // thread ends.
                try {
                    Looper.prepare();
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    // 4000 ms is half a second past LENGTH_LONG. quitSafely lets messages already
                    // due run before the loop stops.
                    new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, 4000);
                    Looper.loop();
                }catch (Exception e){
                    // Any failure, such as a bad context, goes to the cloud log instead of
                    // crashing the worker thread.
                    PostExceptionToCloud(e);
                }
            }
        }).start();
    }

    // 显示info
    public static void ShowInfoShort(final String msg){
        // Uses MainActivity's application context instead of taking one. Unlike ShowInfo, it does
        // not check msg for null first.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    Looper.prepare();
                    Toast.makeText(MainActivity.getAppContext(), msg, Toast.LENGTH_SHORT).show();
                    // 提示显示完（LENGTH_SHORT，2 秒）后退出 loop，线程随之结束
                    new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, 2500);
                    Looper.loop();
                }catch (Exception e){
                    PostExceptionToCloud(e);
                }
            }
        }).start();
    }

    // 获取已勾选模板的JSON数组
    public static String getCheckedTemplateJson() {
        // Example: list [A, B, C] with checked {A: true, B: false} gives ["A"]. Any exception,
        // including a concurrent change to the Vector during iteration, yields "[]", the same text
        // as having nothing checked.
        try {
            JSONArray arr = new JSONArray();

            for (String name : mTemplateList) {
                Boolean checked = mTemplateChecked.get(name);

                if (checked != null && checked) {
                    arr.put(name);
                }
            }

            return arr.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    // 获取电话ID
    public static String InitPhoneCode(Context cnt){
        // Stores the ANDROID_ID in strPhoneID as well as returning it.
        String androidId = Settings.Secure.getString(cnt.getContentResolver(), Settings.Secure.ANDROID_ID);
        strPhoneID = androidId;
        return strPhoneID;
    }

    // 新增图像
    public static void PushImageItem(ImageItem item){
        // Items join the tail of mStackBitmap, while PopImageItem and the peek methods read index
        // 0. The oldest pushed item therefore comes out first.
        mStackBitmap.add(item);
        // ===== 插入历史（最新在最前）=====
        mImageHistory.add(0, item);
        // 限制最大数量
        if (mImageHistory.size() > MAX_HISTORY) {
            // Example: the 51st push leaves 51 entries, so the oldest one, at index 50, is removed
            // and 50 remain.
            mImageHistory.remove(mImageHistory.size() - 1);
        }
    }
    /**
     * Wraps a bare bitmap. Unlike PushImageItem, it does not add the item to mImageHistory.
     */
    public static void PushImage(Bitmap bmp) {
        ImageItem item = mUtils.new ImageItem();
        item.bmp = bmp;
        mStackBitmap.add(item);
    }
    // 弹出最前的图像对象
    public static ImageItem PopImageItem(){
        // Returns null when the queue is empty; otherwise removes and returns the item at index 0.
        ImageItem bmp = null;
        if (!mStackBitmap.isEmpty()){
            bmp = mStackBitmap.remove(0);
        }
        return bmp;
    }

    // 弹出最前的图像
    public static Bitmap PopImage(){
        // Same as PopImageItem but unwraps the bitmap. It returns null for an empty queue and also
        // when the item's bmp is null.
        ImageItem bmp = null;
        if (!mStackBitmap.isEmpty()){
            bmp = mStackBitmap.remove(0);
        }
        return bmp != null ? bmp.bmp : null;
    }

    /**
     * Reads the front bitmap without removing it; null when the queue is empty.
     */
    public static Bitmap PeekImage(){
        ImageItem img = null;
        if (mStackBitmap.size() > 0){
            img = mStackBitmap.get(0);
        }
        return img != null ? img.bmp : null;
    }

    /**
     * Returns the front item without removing it; null when the queue is empty.
     */
    public static ImageItem PeekImageItem(){
        ImageItem img = null;
        if (mStackBitmap.size() > 0){
            img = mStackBitmap.get(0);
        }
        return img;
    }


    public static int GetImageCount(){
        return mStackBitmap.size();
    }

    /**
     * Plain holder passed between the image queue and its callers. Every field starts empty or
     * zero until the code that creates it fills it in.
     */
    public class ImageItem {
        public String file = "";
        public Uri    uri  = null;
        public Bitmap bmp  = null;
        public byte[] rawJpeg = null;   // 原始 JPEG
        public int type = 0;
        public int count=0;
    }

    /**
     * The clip is given a null label, so only the plain text is placed on the clipboard.
     */
    public static void SetStringToClipboard(Context cnt, String strData){
        ClipboardManager clipboard = (ClipboardManager) cnt.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, strData);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Sends to /appLog on the client through HttpPostString, so it returns "" when no client IP is
     * set.
     */
    public static String PostLog(String json){
        return HttpPostString("/appLog", json);
    }

    /**
     * Uses the same path and wrapping as PostLog.
     */
    public static String PostLogLog(String json) {
        return HttpPostString("/appLog", json);
    }

    // 向电脑端POST json数据，失败返回空串
    public static String HttpPostString(String param, String json) {
        HttpURLConnection conn = null;
        // No client address yet: return at once instead of building a URL with no host.
        if (strPaiClientIP.isEmpty()) {
            return "";
        }

        String path = GetPaiClientURL() + param;
        try {
            URL url = new URL(path);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(nHttpConnectTimeout);
            conn.setDoOutput(true);//允许输出
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.connect();

            // The caller's text is stored as a string value under "data", so JSON passed in
            // arrives escaped inside the body, not nested. A JSONException leaves the object with
            // whichever fields were already added.
            JSONObject reqObj = new JSONObject();
            try {
                reqObj.put("data", json);
                reqObj.put("dev-name", GetDeviceName());
            } catch (JSONException e) {
            }

            OutputStream os = conn.getOutputStream();
            // getBytes() uses the platform default charset, which on Android is UTF-8 and so
            // matches the declared Content-Type.
            os.write(reqObj.toString().getBytes());//写入流
            os.flush();
            os.close();

            // The status code is not checked here. For error statuses (400 and above),
            // getInputStream throws, and the catch below turns that into "".
            conn.getResponseCode();
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[256];
                int len = 0;
                // The loop stops when read returns -1 at end of stream, and also on a read of 0
                // bytes.
                while ((len = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                // The json parameter is reused to carry the response text back to the caller.
                json = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                is.close();
                baos.close();
            }
        } catch (Exception e) {
            json = "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return json;
    }

    // 上传日志，响应内容被丢弃，总是返回空串
    public static String HttpPostString2Pa100(String json) {
        // Ignores strPaiClientIP and posts to a fixed URL. Unlike HttpPostString, it sends no
        // "dev-name" field.
        HttpURLConnection conn = null;

        String path = "http://api.cameralog.example/usercameralog";
        try {
            URL url = new URL(path);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(nHttpConnectTimeout);
            conn.setDoOutput(true);//允许输出
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.connect();

            JSONObject reqObj = new JSONObject();
            try {
                reqObj.put("data", json);
            } catch (JSONException e) {
            }

            OutputStream os = conn.getOutputStream();
            os.write(reqObj.toString().getBytes());//写入流
            os.flush();
            os.close();

            // The body is still read to the end and then dropped. Any failure, including an error
            // status, is swallowed by the empty catch.
            conn.getResponseCode();
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[256];
                int len = 0;
                while ((len = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
            } finally {
                is.close();
                baos.close();
            }
        } catch (Exception e) {
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return "";
    }

    /**
     * Sends data as the raw body without wrapping it, and logs the URL together with the body. It
     * runs on the calling thread, so it must not be called from the main thread; HttpPostByThread
     * wraps it for that.
     */
    public static String HttpPost(String pathUrl, String data) {
        Log("HttpPost() " + pathUrl + data);
        HttpURLConnection conn = null;
        String respData = "";
        try {
            URL url = new URL(pathUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(nHttpConnectTimeout);
            conn.setDoOutput(true);//允许输出
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.connect();
            OutputStream os = conn.getOutputStream();
            // Default charset, which is UTF-8 on Android.
            os.write(data.getBytes());//写入流
            os.flush();
            os.close();

            conn.getResponseCode();
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[256];
                int nLength;
                while ((nLength = is.read(buffer)) > 0){
                    baos.write(buffer, 0, nLength);
                }
                respData = new String(baos.toByteArray(),
                        StandardCharsets.UTF_8);
                // Only reached after the whole response was read, so a failed request leaves the
                // flag as it was.
                nStateConnect2PC = 1;
            } finally {
                is.close();
                baos.close();
            }
        } catch (Exception e) {
            // On failure the caller gets this fixed message text rather than "". The stack trace
            // is shown as a toast whenever the app context exists.
            respData = "请求失败！";
            if (MainActivity.getAppContext() != null) {
                String strErrorMsg = Log.getStackTraceString(e);
                ShowInfo(MainActivity.getAppContext(), strErrorMsg);
            }
        }
        finally{
            if (conn != null)
                conn.disconnect();
        }
        return respData;
    }


    // 在新线程中执行HttpPost，不占用调用线程
    public static void HttpPostByThread(final String httpUrl, final String strData){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Runs HttpPost off the calling thread; any exception it lets escape is
                    // dropped here. The thread ends once the post is done.
                    MyUtils.HttpPost(httpUrl, strData);
                } catch (Exception e) {
                }
            }
        });
        // The post's result is not returned to the caller, and the call does not wait for it.
        thread.start();
    }

    /**
     * Sends "[Exception]Camera name:<name>, Stack: <trace>" to the cloud log on a new thread. The
     * name is empty when there is no static camera. HttpPost reports its own failures by toast
     * rather than calling this again, so a failed report does not produce another report.
     */
    public static void PostExceptionToCloud(Exception exp){
        try{
            String strData = "[Exception]Camera name:" + (MainActivity.getStaticCamera() != null ? MainActivity.getStaticCamera().getDeviceName() : "")
                    + ", Stack: " + Log.getStackTraceString(exp);
            MyUtils.HttpPostByThread(MyUtils.strHttpPostPai_0_log, strData);
        }catch (Exception e){
            try{
                ShowInfo(MainActivity.getAppContext(), e.getMessage());
            }catch (Exception e2){

            }
        }
    }

    /**
     * Same flow as PostExceptionToCloud, with the body "[Log]Camera name:<name>, <strLog>".
     */
    public static void PostLogToCloud(String strLog){
        try{
            String strData = "[Log]Camera name:" + (MainActivity.getStaticCamera() != null ? MainActivity.getStaticCamera().getDeviceName() : "")
                    + ", " + strLog;
            MyUtils.HttpPostByThread(MyUtils.strHttpPostPai_0_log, strData);
        }catch (Exception e){
            try{
                ShowInfo(MainActivity.getAppContext(), e.getMessage());
            }catch (Exception e2){

            }
        }
    }

    /**
     * Blocking GET that returns the body as UTF-8, or "" on any failure, including an error
     * status. Failures are also sent to the cloud log.
     */
    public static String HttpGet(String strURL) {
        HttpURLConnection conn = null;
        String respData = "";
        try {
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(nHttpConnectTimeout);
            conn.setRequestMethod("GET");
            conn.connect();

            conn.getResponseCode();
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[256];
                int len = 0;
                while ((len = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                respData = new String(baos.toByteArray(),
                        StandardCharsets.UTF_8);
            } finally {
                is.close();
                baos.close();
            }
            // Set only after the full body was read, just as in HttpPost.
            nStateConnect2PC = 1;
        } catch (Exception e) {
            respData = "";
            PostExceptionToCloud(e);
        }
        finally{
            if (conn != null)
                conn.disconnect();
        }
        return respData;
    }

    /**
     * Same request as HttpGet, but failures give "" silently and nConnect2PC state is left
     * unchanged.
     */
    public static String HttpGetPa100(String strURL) {
        HttpURLConnection conn = null;
        String respData = "";
        try {
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(nHttpConnectTimeout);
            conn.setRequestMethod("GET");
            conn.connect();

            conn.getResponseCode();
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[256];
                int len = 0;
                while ((len = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                respData = new String(baos.toByteArray(),
                        StandardCharsets.UTF_8);
            } finally {
                is.close();
                baos.close();
            }
        } catch (Exception e) {
            respData = "";
        }
        finally{
            if (conn != null)
                conn.disconnect();
        }
        return respData;
    }

    /**
     * 用流读取文件,转成byte[]
     *
     * @param activity
     * @param uri
     * @return 返回 base64编码的结果
     */
    public static String ReadFileByte(Activity activity, Uri uri) {
        // Returns "" when the file cannot be opened or a read fails. NO_PADDING drops trailing '='
        // and NO_WRAP drops line breaks; for example, 4 bytes encode to 6 characters instead of 8.
        String fileString = "";
        try {
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try{
                // available() and a single read() may give only part of the content: read to the
                // end of the stream.
                byte[] buffer = new byte[8192];
                int nLength;
                while ((nLength = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, nLength);
                }
                // 将读取的byte[]数组写入到输出的流中
                fileString = Base64.encodeToString(outStream.toByteArray(), Base64.NO_CLOSE | Base64.NO_PADDING | Base64.NO_WRAP);
            } catch (IOException e) {
            } finally {
                // Closing errors are ignored, so the encoded result already computed is still
                // returned.
                try { inputStream.close(); } catch (IOException e) { }
            }

        } catch (FileNotFoundException e) {
        }
        return fileString;
    }

    /**
     * The name comes from the default Bluetooth adapter. HttpPostString and GetData send it as
     * "dev-name".
     */
    public static String GetDeviceName(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.getName();
    }

    public static String GetPaiClientURL(){
        return "http://" + strPaiClientIP + ":" + nPaiClientPort;
    }

    // 发送grid刷新命令
    public static void BroadCastRefresh(Context context, int nType, String strParam) {
        Intent intent = new Intent();
        intent.setAction("com.example.paiapplication.MyLocalBroadCast");
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", nType);
            obj.put("param", strParam);
        }
        catch (JSONException e) {
            PostExceptionToCloud(e);
        }
        intent.putExtra("data", obj.toString());
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Scans every interface for a non-loopback address whose text contains "." (IPv4) on an
     * interface named with wlan, eth0 or ap0. A later match replaces an earlier one, except once
     * the kept address contains "192" anywhere in its text. Example: matches A, then B with 192,
     * then C gives B.
     */
    public static String getIpAddress() {
        InetAddress inetAddress = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress()) {
                        if((networkInterface.getDisplayName().contains("wlan") ||
                                networkInterface.getDisplayName().contains("eth0") ||
                                networkInterface.getDisplayName().contains("ap0"))
                                && address.toString().contains(".")) {
                            // 全局变量已有ip地址，且为192...开头，忽略
                            if (inetAddress != null && inetAddress.toString().contains("192") ) {
                                continue;
                            }
                            // 这里有会有两个ip,wlan与ap0
                            inetAddress = address;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("error", ex.toString());
            PostExceptionToCloud(ex);
        }
        // InetAddress.toString() has the form "host/address", and these addresses carry no host
        // name. Dropping the first character therefore leaves just the address.
        String hostAddress = inetAddress != null ? inetAddress.toString().substring(1) : "";
        if (inetAddress != null) {
            // A toast shows the address whenever one was found, even when the caller only wanted
            // the value.
            ShowInfoShort("IP: " + hostAddress);
        }
        return hostAddress;
    }

    public static String getLocalIpAddress() {
        String ipAddress = getIpAddress();
        if(ipAddress.isEmpty()){
            // fall back to the ip address from WifiManager
            int ipAddressInt = ((WifiManager) MainActivity.getAppContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getIpAddress();
            ipAddress = String.format("%d.%d.%d.%d",
                    (ipAddressInt & 0xff),
                    (ipAddressInt >> 8 & 0xff),
                    (ipAddressInt >> 16 & 0xff),
                    (ipAddressInt >> 24 & 0xff));
        }
        return ipAddress;
    }

    /**
     * The status text and colour follow isWsConnected(), the WebSocket flag, and are updated
     * together.
     */
    public static void SetConnect2PCState(boolean bConnect){
        if (MyUtils.isWsConnected()) {
            MyUtils.iColorPaiClientState = Color.BLUE;
            MyUtils.strPaiClientState = "已连接电脑端";
        } else {
            MyUtils.iColorPaiClientState = Color.RED;
            MyUtils.strPaiClientState = "未连接电脑端";
        }
    }
    // 获取应用外部文件目录
    public static String GetPaiAppTempDir(Activity activity){
        // This is the app-specific external directory for the default type, taken from the
        // Application context.
        return activity.getApplication().getExternalFilesDir(null).toString();
    }

    /**
     * Returns false when the file does not exist; otherwise returns the result of File.delete().
     */
    public static boolean DeleteFile(String strFile){
        File file = new File(strFile);
        // 删除文件
        if (file.exists()){
            return file.delete();
        }
        return false;
    }

    /**
     * Shows the successMsg of running "ifconfig" through ShellUtils as a short toast.
     */
    public static void ExecShell(){
        ShowInfoShort(ShellUtils.execCommand("ifconfig", false).successMsg);
    }

    /**
     * MD5 of the string's default-charset bytes, as 32 lowercase hex characters; "" if MD5 is
     * unavailable.
     */
    public static String MD5Encode(String origin) {
        String resultString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            resultString = toHexString(md.digest(origin.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            PostExceptionToCloud(e);
            resultString = "";
        }
        return resultString;
    }

    //字节数组转十六进制字符串
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < b.length; ++i) {
            String s = Integer.toHexString(b[i] & 0xFF);
            if (s.length() == 1) {
                s = "0" + s;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    // 记录日志并上传
    public static void Log2Pa100(String tag, String msg){
        // Prefixes the message with a local timestamp in the pattern yyyy-MM-dd HH:mm:ss:SSS. The
        // tag parameter is not part of the entry.
        Date date = new Date();
        String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(date);
        String strLog = strTime + ": " + msg;
        mListLog2Pa100.add(strLog);
        // Each call flushes the queue at once, in addition to the timer's periodic flush.
        Log2Pa100Upload();
    }

    public static void Log2Pa100Clear(){
        mListLog2Pa100.clear();
    }

    /**
     * The empty check runs before the lock only as a shortcut; the copy and clear under the lock
     * decide what gets sent. The JSON array text is handed to a new MyPa100Thread, and any error
     * goes to the cloud log.
     */
    public static void Log2Pa100Upload(){
        try {
            if (mListLog2Pa100.size() == 0) {
                return;
            }

            JSONArray arrLog = new JSONArray();
            // The list is a Vector: holding its lock keeps other threads' adds and uploads out
            // between the copy and the clear.
            synchronized (mListLog2Pa100) {
                for (int i = 0; i < mListLog2Pa100.size(); i++) {
                    arrLog.put(mListLog2Pa100.get(i));
                }
                Log2Pa100Clear();
            }
            // json转string
            String strData = arrLog.toString();
            // http
            MyPa100Thread httpThread = new MyPa100Thread(strData);
            httpThread.start();
        }catch (Exception e){
            PostExceptionToCloud(e);
        }

    }

    /**
     * 将文件存储为系统图库
     * @param imageFilePath 图片文件路径
     */
    public static void saveImageToGallery(String imageFilePath) {
        // Copies the file into the app's Pictures directory under one fixed name, registers the
        // copy with MediaStore, and then asks the media scanner to scan the returned URI. A
        // missing source file does nothing.
        File imageFile = new File(imageFilePath);
        if (!imageFile.exists()) {
            return;
        }
        Context context = MainActivity.getAppContext();
        String dir = generateNewPath(context, imageFilePath);
        try {
            // Both streams are closed when the copy ends, also when it fails.
            try (FileInputStream fis = new FileInputStream(imageFile);
                 FileOutputStream fos = new FileOutputStream(dir)) {
                byte[] bff = new byte[1024];
                int len = 0;
                while ((len = fis.read(bff)) != -1) {
                    fos.write(bff, 0, len);
                }
            }

            Uri uri = insertImage(context, new File(dir));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);
        } catch (IOException e) {
            PostExceptionToCloud(e);
        }
    }

    /**
     * 生成新的图片路径
     * @param context
     * @param oldPath
     * @return
     */
    public static String generateNewPath(Context context, String oldPath) {
        // The path must contain a '.', or substring(-1) throws. Example: "/a/b.jpg" gives ".jpg",
        // so the result is "<Pictures dir>/NewImageName.jpg", and each save overwrites the
        // previous copy.
        String suffix = oldPath.substring(oldPath.lastIndexOf("."));
        File file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(file, "NewImageName" + suffix).getAbsolutePath();
    }


    /**
     *  向系统相册插入图像数据
     *  返回uri
     */
    public static Uri insertImage(Context context, File imageFile) {
        // Records the capture time as now in milliseconds, marks every file as image/jpeg with
        // orientation 0, and points DATA at the copied file's path.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());

        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * 以 multipart 方式上传单张图像到电脑端
     *
     * @param map        表单字段
     * @param bitmapList rawJpeg 为空时使用第一张
     * @param rawJpeg    原始 jpeg
     * @param handler    回调
     */
    public static String HttpUploadPhotos(
            Map<String, String> map,
            ArrayList<Bitmap> bitmapList,
            byte[] rawJpeg,
            Handler handler,
            int type) {
        // The whole multipart body is built in memory first, so its exact length is known for
        // fixed-length streaming. The body holds one text part per map entry, then at most one
        // "image" part, then the closing boundary. The handler is called, if given, on both
        // success and failure.
        final String boundary = "7dd2ce2338056a14b8c9e0f3a5d1b2c4";
        final String CRLF = "\r\n";
        final String PREFIX = "--";
        final String END = "--";

        HttpURLConnection conn = null;
        InputStream is = null;

        String respData = ""; // 返回数据

        try {
            // 拼装 multipart body
            ByteArrayOutputStream baosBody = new ByteArrayOutputStream();
            DataOutputStream dosBody = new DataOutputStream(baosBody);

            // ---------- 表单参数 ----------
            if (map != null) {
                // Parts appear in the map's iteration order. writeBytes keeps only the low 8 bits
                // of each char, so keys and the file name pass through that way, while values are
                // written as UTF-8.
                for (String key : map.keySet()) {
                    dosBody.writeBytes(PREFIX + boundary + CRLF);
                    dosBody.writeBytes(
                            "Content-Disposition: form-data; name=\"" + key + "\"" + CRLF
                    );
                    dosBody.writeBytes(CRLF);

                    String val = map.get(key);
                    if (val == null) val = "";
                    dosBody.write(val.getBytes(StandardCharsets.UTF_8));
                    dosBody.writeBytes(CRLF);
                }
            }

            // ---------- 处理图片 ----------
            byte[] imgBytes = rawJpeg; // 优先使用原始 JPEG
            // The image source is chosen in order: the raw JPEG if it is non-empty, otherwise the
            // first bitmap compressed to JPEG at quality 99, otherwise no image part at all.
            if (imgBytes == null || imgBytes.length <= 0) {
                if (bitmapList != null && !bitmapList.isEmpty()) {
                    ByteArrayOutputStream baosImg = new ByteArrayOutputStream();
                    bitmapList.get(0).compress(Bitmap.CompressFormat.JPEG, 99, baosImg);
                    imgBytes = baosImg.toByteArray();
                } else {
                    imgBytes = null;
                }
            }

            if (imgBytes != null) {
                // The file name comes from the "file_name" form field when present, and is
                // "photo.jpg" otherwise.
                String strFileName = map != null && map.containsKey("file_name") ? map.get("file_name") : "photo.jpg";

                dosBody.writeBytes(PREFIX + boundary + CRLF);
                dosBody.writeBytes(
                        "Content-Disposition: form-data; name=\"image\"; filename=\""
                                + strFileName + "\"" + CRLF
                );
                dosBody.writeBytes("Content-Type: image/jpeg" + CRLF);
                // This per-part length equals the image byte count written two lines below.
                dosBody.writeBytes("Content-Length: " + imgBytes.length + CRLF);

                dosBody.writeBytes(CRLF);
                dosBody.write(imgBytes);
                dosBody.writeBytes(CRLF);
            }

            // bottom boundary
            dosBody.writeBytes(PREFIX + boundary + END + CRLF);
            dosBody.flush();

            byte[] bodyData = baosBody.toByteArray();

            // HTTP 连接
            URL url = new URL("http://" + strPaiClientIP + ":" + nPaiClientPort + "/api/upload");
            conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setConnectTimeout(nHttpConnectTimeout);
            conn.setReadTimeout(60 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=" + boundary
            );
            // This header matches the length given to setFixedLengthStreamingMode just below,
            // which streams the body without buffering it again.
            conn.setRequestProperty(
                    "Content-Length",
                    String.valueOf(bodyData.length)
            );

            // 确定长度流式输出
            conn.setFixedLengthStreamingMode(bodyData.length);

            // 分片写入 body
            OutputStream os = conn.getOutputStream();

            // Example: a 20000-byte body is written as 8192, 8192 and 3616 bytes.
            int offset = 0;
            final int CHUNK = 8 * 1024; // 8KB 分片
            while (offset < bodyData.length) {
                int len = Math.min(CHUNK, bodyData.length - offset);
                os.write(bodyData, offset, len);
                offset += len;
            }

            os.flush();
            os.close();

            // 读取响应
            is = conn.getInputStream();
            ByteArrayOutputStream baosResp = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                baosResp.write(buffer, 0, len);
            }

            respData = new String(
                    baosResp.toByteArray(),
                    StandardCharsets.UTF_8
            );

            // arg1 1000 marks the upload reply, and obj carries the response text.
            if (handler != null) {
                Message msg = Message.obtain();
                msg.arg1 = 1000;
                msg.obj = respData;
                handler.sendMessage(msg);
            }

        } catch (Exception e) {
            ShowInfoShort("上传图像发生错误：" + e.getMessage());
            PostExceptionToCloud(e);

            // respData is still "" here unless the failure came after the response was read.
            // Receivers see arg1 1000 in both cases and can tell them apart by obj.
            if (handler != null) {
                Message msg = Message.obtain();
                msg.arg1 = 1000;
                msg.obj = respData;
                handler.sendMessage(msg);
            }

        } finally {
            // The input stream is closed here because an exception may skip the normal path.
            if (is != null) {
                try { is.close(); } catch (IOException ignored) {}
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return respData;
    }

    /**
     * Passes no raw JPEG, so the image part comes from the first bitmap, if there is one.
     */
    public static String HttpUploadPhotos(
            Map<String, String> map,
            ArrayList<Bitmap> bitmapList,
            Handler handler,
            int type) {
        return HttpUploadPhotos(map, bitmapList, null, handler, type);
    }

    /**
     * An empty name returns null without a request. Otherwise it posts {"dev-name", "file"} to the
     * client's fixed port 8588 and returns the raw response bytes. Any failure, including an error
     * status, returns null and is reported to the cloud log.
     */
    public static byte[] GetData(String strFile){
        if (strFile.isEmpty()){
            return null;
        }

        byte[] retData = null;

        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL("http://" + strPaiClientIP + ":8588/GetData");

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(nHttpConnectTimeout);
            conn.setDoOutput(true);//允许输出
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.connect();

            JSONObject reqObj = new JSONObject();
            try {
                reqObj.put("dev-name", GetDeviceName());
                reqObj.put("file", strFile);
            } catch (JSONException e) {
            }

            OutputStream os = conn.getOutputStream();
            os.write(reqObj.toString().getBytes());//写入流
            os.flush();
            os.close();

            // The status is ignored here as in the other helpers; an error status makes
            // getInputStream throw and the result stays null.
            conn.getResponseCode();
            is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[256];
                int len = 0;
                while ((len = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                retData = baos.toByteArray();
            }catch (Exception e) {
                PostExceptionToCloud(e);
            }finally {
                is.close();
                baos.close();
            }
        } catch (Exception e) {
            PostExceptionToCloud(e);
        }
        finally{
            if (conn != null)
                conn.disconnect();
        }

        // A read failure caught inside the inner block also leaves this null, because retData is
        // set only after the loop finishes.
        return retData;
    }
}
