/*
 * Routes each message by msg.arg1 on the handler's thread. Code 99999 carries a NotifyParam that
 * goes straight to the attached fragment. Every other code carries a String that is parsed as JSON
 * and then shown as a toast, passed to fragment callbacks, stored as the client IP or logged. Text
 * that is not valid JSON is shown or logged as it stands.
 */
package com.example.paicam.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Message;

import com.example.paicam.util.MyUtils;

import org.json.JSONException;
import org.json.JSONObject;

class MyHandler extends Handler {
    private Activity activity;
    /**
     * Null until SetFragment runs; when set it is cast to TabletSessionFragment, so only that type
     * may be attached.
     */
    private Fragment mFragment;  // 添加对Fragment的引用

    // 设置Fragment引用的方法
    void SetFragment(Fragment fragment) {
        this.mFragment = fragment;
    }

    MyHandler(Activity a) {
        activity = a;
    }
    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 99999) {
            // FTP 文件通知
            NotifyParam ftpParam = (NotifyParam) msg.obj;
            if (mFragment != null) {
                TabletSessionFragment tabletFrag = (TabletSessionFragment) mFragment;
                tabletFrag.ProcessFtpParam(ftpParam);
            }
            return;
        }
        // Stays false only when JSON parsing fails, which lets the fallback below show or log the
        // raw text; any other exception sets it true and skips the fallback.
        boolean bRecognized = false;
        try {
            String str = (String) msg.obj;
            JSONObject jsonObj = new JSONObject(str);
            // A reply without a "message" key throws JSONException here, so after the first toast
            // the raw reply text is shown by the fallback.
            if (msg.arg1 == 1000) {//发送成功返回
                MyUtils.ShowInfoShort("开始处理下一张");
                String strMsg = jsonObj.getString("message");
                MyUtils.ShowInfo(activity.getApplicationContext(), strMsg);

                if (mFragment != null) {
                    TabletSessionFragment tabletFrag=(TabletSessionFragment)mFragment;
                    tabletFrag.OnSendBitmap2PCSuccess(jsonObj);
                }

            } else if (msg.arg1 == 1001) {
                String ip = jsonObj.getString("ip");
                // The broadcast fires only when the IP differs from the stored one, so a repeated
                // 1001 with the same address changes nothing.
                if (!ip.equals(MyUtils.strPaiClientIP)) {
                    // 保存IP地址
                    MyUtils.strPaiClientIP = ip;
                    // 广播通知所有界面
                    MyUtils.BroadCastRefresh(activity, 1001, ip);
                }
            } else if (msg.arg1 == 9101) {
                TabletSessionFragment tabletFrag=(TabletSessionFragment)mFragment;
                tabletFrag.ProcessReqImage(str);
            } else if (msg.arg1 == -2) {
                MyUtils.Log(str);
            } else {
                MyUtils.ShowInfo(activity.getApplicationContext(), str);
            }
            bRecognized = true;
        } catch (JSONException ex) {
            MyUtils.PostExceptionToCloud(ex);
        }catch(Exception e){
            MyUtils.PostExceptionToCloud(e);
            bRecognized = true;
        }
        // 非 JSON 消息直接显示原文
        if (bRecognized == false && msg.arg1 != -2) {
            try {
                String str2 = (String) msg.obj;
                MyUtils.ShowInfo(activity.getApplicationContext(), str2);
            } catch (Exception e) {
                MyUtils.PostExceptionToCloud(e);
            }
        } else if (bRecognized == false) {
            // 非 JSON 的日志消息（-2）原文记入日志
            MyUtils.Log((String) msg.obj);
        }
    }
}
