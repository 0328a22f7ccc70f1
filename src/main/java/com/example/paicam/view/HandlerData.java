/*
 * Carries an encoded image buffer and the Bitmap decoded from it.
 */
package com.example.paicam.view;

import android.graphics.Bitmap;

/** UploadPictureHandler 解码用：待解码的缓冲区和解码结果 */
public class HandlerData {
    public byte[] buffer;
    public Bitmap bitmap;
}
