package com.example.paicam.ptp.commands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.paicam.ptp.PtpCamera;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * GetObject (0x1009): keeps the object's raw JPEG bytes and decodes them with the given sample
 * size. A decode that runs out of memory leaves no bitmap and no bytes, and sets the flag.
 */
public class GetObjectCommand extends SimpleCommand {
    private final int sampleSize;
    private Bitmap bitmap;
    private byte[] rawJpeg;
    private boolean outOfMemoryError;

    public GetObjectCommand(PtpCamera camera, int objectHandle, int sampleSize) {
        super(camera, 0x1009, objectHandle);
        this.sampleSize = sampleSize;
    }

    @Override
    public void decodeData(ByteBuffer b, int length) {
        rawJpeg = Arrays.copyOfRange(b.array(), b.position(), b.limit());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            bitmap = BitmapFactory.decodeByteArray(rawJpeg, 0, rawJpeg.length, options);
        } catch (OutOfMemoryError e) {
            outOfMemoryError = true;
            bitmap = null;
            rawJpeg = null;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getRawJpegBytes() {
        return rawJpeg;
    }

    public boolean isOutOfMemoryError() {
        return outOfMemoryError;
    }
}
