/*
 * Runs one photo upload off the UI thread. run adds the device name to the caller's params map,
 * then hands params, bitmaps, raw JPEG bytes, handler and type to MyUtils.HttpUploadPhotos, and
 * parses the reply as JSON. The fields code, message, file, file_preview and qrcode are read when
 * present, each defaulting to -100 or an empty string. A reply that is not JSON is reported
 * through PostExceptionToCloud.
 */
package com.example.paicam.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.example.paicam.util.MyUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MyThreadHttpUploadPhotos extends Thread {
    public Activity activity;
    public ArrayList<Bitmap> bitmaps;
    public byte[] rawJpeg;
    public Handler handler;
    public Map<String, String> params;
    public int type;
    public Uri uri;

    public MyThreadHttpUploadPhotos(Activity a, ArrayList<Bitmap> bs, byte[] raw, Map<String, String> param, Handler handler, int type) {
        activity = a;
        bitmaps = bs;
        rawJpeg = raw;
        this.handler = handler;
        this.params = param;
        this.type = type;
    }
    @Override
    public void run() {
        MyUtils.ShowInfoShort("启动上传线程");
        String dev_name = MyUtils.GetDeviceName();
        // Writes into the map passed to the constructor, so the caller sees dev_name added, and
        // any existing dev_name entry is replaced.
        params.put("dev_name", dev_name);
        String strRet = MyUtils.HttpUploadPhotos(params, bitmaps, rawJpeg, handler, type);
        try {
            JSONObject json = new JSONObject(strRet);
            int responseCode = -100;
            String strResult = "";
            String strFile = "";
            String strFilePreview = "";
            String strQRCode = "";
            if (json.has("code")) {
                responseCode = json.getInt("code");
            }
            if (json.has("message")) {
                strResult = json.getString("message");
            }
            if (json.has("file")) {
                strFile = json.getString("file");
            }
            if (json.has("file_preview")) {
                strFilePreview = json.getString("file_preview");
            }
            if (json.has("qrcode")) {
                strQRCode = json.getString("qrcode");
            }
        } catch (JSONException ex) {
            MyUtils.PostExceptionToCloud(ex);
        }
    }
}
