/*
 * Handles messages by their arg1 code. 999 decodes an image buffer into a HandlerData and stores
 * the bitmap there. 998 decodes a raw byte array. Other codes carry text that may be shown as a
 * toast, depending on whether it parses as JSON.
 */
package com.example.paicam.view;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.example.paicam.MainActivity;
import com.example.paicam.util.MyUtils;

import org.json.JSONException;
import org.json.JSONObject;

// 处理图像数据与提示消息的 Handler
class UploadPictureHandler extends Handler {
    private MainActivity activity;

    /**
     * The Handler binds to the Looper of the constructing thread, so it must be created on a
     * thread that has one.
     */
    UploadPictureHandler(MainActivity act) { this.activity = act; }

    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 999) {
            // 把缓冲区解码为位图存回 HandlerData
            HandlerData hd = (HandlerData) msg.obj;
            byte[] d = hd.buffer;
            // The bitmap is written back into the object the sender posted. BitmapFactory returns
            // null if the bytes cannot be decoded.
            hd.bitmap = BitmapFactory.decodeByteArray(d, 0, d.length);
            return;
        } else if (msg.arg1 == 998) {
            byte[] d = (byte[]) msg.obj;
            BitmapFactory.decodeByteArray(d, 0, d.length);
            return;
        }

        boolean bMsgIsJson = true;
        try {
            // The text is parsed only to classify it; the JSONObject itself is discarded.
            new JSONObject((String) msg.obj);
        } catch (JSONException e) {
            bMsgIsJson = false;
            MyUtils.PostExceptionToCloud(e);
        }

        if (bMsgIsJson) {
            // JSON text is silent for codes 1, 2 and 6. Non-JSON text is silent only for -2. Every
            // other message is shown.
            if (msg.arg1 != 1
                    && msg.arg1 != 2
                    && msg.arg1 != 6) {
                MyUtils.ShowInfo(activity.getApplicationContext(), (String) msg.obj);
            }
        } else {
            if (msg.arg1 != -2) {
                MyUtils.ShowInfo(activity.getApplicationContext(), (String) msg.obj);
            }
        }
    }
}
