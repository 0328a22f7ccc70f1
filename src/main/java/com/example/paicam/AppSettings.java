/*
 * Reads camera settings from the private "pai_config" preferences. The only value read is the
 * picture decode sample size, which is 1 when it was never stored.
 */
package com.example.paicam;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用设置（"pai_config" 中的相机相关项） */
public class AppSettings {
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("pai_config", Context.MODE_PRIVATE);
    }

    /** 相机图像解码的缩小倍数（BitmapFactory inSampleSize），默认 1 不缩小 */
    public int getCapturedPictureSampleSize() {
        return prefs.getInt("captured_picture_sample_size", 1);
    }
}
