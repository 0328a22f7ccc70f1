/*
 * Fetches an object's thumbnail with the handle as its only parameter and decodes the payload
 * straight from the container's backing array; getBitmap is null when no data arrives or decoding
 * fails.
 */
package com.example.paicam.ptp.commands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.paicam.ptp.PtpCamera;

import java.nio.ByteBuffer;

/** GetThumb (0x100A): the object's thumbnail, decoded. */
public class GetThumb extends SimpleCommand {
    private Bitmap bitmap;

    public GetThumb(PtpCamera camera, int objectHandle) {
        super(camera, 0x100A, objectHandle);
    }

    @Override
    public void decodeData(ByteBuffer b, int length) {
        bitmap = BitmapFactory.decodeByteArray(b.array(), b.position(), b.remaining());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
