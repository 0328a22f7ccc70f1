package com.example.paicam.ptp;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.example.paicam.ptp.commands.RetrievePictureAction;
import com.example.paicam.ptp.commands.SimpleCommand;
import com.example.paicam.ptp.commands.sony.SonyEventCheckAction;

/**
 * A Sony body in PC-remote mode: after OpenSession it needs Sony's SDIO handshake (connect
 * phases 1 and 2, the extension info, phase 3); then its property 0xD215 is polled for new shots.
 */
public class SonyCamera extends PtpCamera {

    private static final int[][] SESSION_STEPS = {
            { 0x1002, 1 },          // OpenSession, session id 1
            { 0x9201, 1, 0, 0 },    // SDIO_Connect phase 1
            { 0x9201, 2, 0, 0 },    // SDIO_Connect phase 2
            { 0x9202, 0xC8 },       // SDIO_GetExtDeviceInfo
            { 0x9201, 3, 0, 0 },    // SDIO_Connect phase 3
    };

    public SonyCamera(UsbDeviceConnection connection, UsbEndpoint bulkIn, UsbEndpoint bulkOut, String deviceName) {
        super(connection, bulkIn, bulkOut, deviceName);
    }

    @Override
    protected boolean openSession(IO io) {
        for (int[] step : SESSION_STEPS) {
            int[] params = new int[step.length - 1];
            System.arraycopy(step, 1, params, 0, params.length);
            SimpleCommand command = new SimpleCommand(this, step[0], params);
            io.handleCommand(command);
            if (command.getResponseCode() != RESPONSE_OK) return false;
        }
        return true;
    }

    @Override
    protected PtpAction idleAction() {
        return new SonyEventCheckAction(this);
    }

    /** A new shot waits on the camera: fetch it and its thumbnail. */
    public void onEventObjectAdded(int objectHandle) {
        queue(new RetrievePictureAction(this, objectHandle, sampleSize));
    }
}
