/*
 * Keeps one PtpService per application context and at most one running PtpCamera per service.
 * initialize picks a Sony device, checks permission, then finds a still-image interface with bulk
 * IN and OUT endpoints. It claims that interface and starts a SonyCamera with the current
 * listener, and each failure is reported through the listener instead. start registers a receiver
 * that stops the camera when that device is detached, and shutdown unregisters it and stops the
 * camera.
 */
package com.example.paicam.ptp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Finds the camera on USB, opens its still-image interface and runs it; stops it when the
 * device is detached.
 */
public class PtpService {

    private static final int SONY_VENDOR_ID = 0x054C;

    public static class Singleton {
        private static PtpService instance;

        public static synchronized PtpService getInstance(Context context) {
            Context app = context.getApplicationContext();
            // A call with a different application context replaces the instance rather than
            // reusing it.
            if (instance == null || instance.context != app) instance = new PtpService(app);
            return instance;
        }
    }

    private final Context context;
    private Camera.CameraListener listener;
    private PtpCamera camera;
    /**
     * UsbDevice name of the opened camera, compared with the detached device's name.
     */
    private String cameraDeviceName;

    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (camera != null && device != null && device.getDeviceName().equals(cameraDeviceName)) {
                camera.shutdown();
                camera = null;
            }
        }
    };

    private PtpService(Context context) {
        this.context = context;
    }

    public void start() {
        context.registerReceiver(detachReceiver,
                new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), Context.RECEIVER_EXPORTED);
    }

    public void setCameraListener(Camera.CameraListener listener) {
        this.listener = listener;
        // Also hands the listener to an existing camera, so a listener set after initialize still
        // receives its events.
        if (camera != null) camera.setListener(listener);
    }

    /** Opens the camera named by the intent's EXTRA_DEVICE, or the first Sony body attached. */
    public void initialize(Context ctx, Intent intent) {
        // A running camera makes this call do nothing, so repeated attach intents do not open a
        // second connection.
        if (camera != null && camera.isRunning()) return;
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        UsbDevice device = intent != null ? (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) : null;
        if (device == null) {
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                // There is no break, so with several Sony devices the last one in the map's
                // iteration order is chosen.
                if (d.getVendorId() == SONY_VENDOR_ID) device = d;
            }
        }
        // Also rejects an intent device from another vendor; both cases report onNoCameraFound.
        if (device == null || device.getVendorId() != SONY_VENDOR_ID) {
            if (listener != null) listener.onNoCameraFound();
            return;
        }
        // Permission is not requested here; without it an error naming the product is reported and
        // initialize returns.
        if (!usbManager.hasPermission(device)) {
            if (listener != null) listener.onError("没有USB设备权限：" + device.getProductName());
            return;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_STILL_IMAGE) continue;
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                // Any bulk endpoint that is not IN is taken as OUT, and with several in one
                // direction the last one wins.
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            // An interface without both directions is skipped, and the search goes on to the next
            // still-image interface.
            if (in == null || out == null) continue;
            UsbDeviceConnection connection = usbManager.openDevice(device);
            // claimInterface with force true detaches a kernel driver that holds the interface.
            if (connection == null || !connection.claimInterface(intf, true)) {
                if (listener != null) listener.onError("无法打开相机：" + device.getProductName());
                return;
            }
            // Stored before start, so the detach receiver can match this device.
            cameraDeviceName = device.getDeviceName();
            camera = new SonyCamera(connection, in, out, device.getProductName());
            camera.setListener(listener);
            camera.start();
            return;
        }
        // Reached when no still-image interface has both bulk endpoints.
        if (listener != null) listener.onNoCameraFound();
    }

    public void shutdown() {
        try {
            context.unregisterReceiver(detachReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        if (camera != null) camera.shutdown();
        camera = null;
    }
}
