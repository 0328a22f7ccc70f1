/*
 * Stand-in for a Sony camera on the phone's USB port, read over PTP (PIMA 15740 containers,
 * little-endian): a device on Robolectric's UsbManager with Sony's vendor id and a still-image
 * interface with bulk endpoints, and a Robolectric shadow of UsbDeviceConnection through whose
 * bulk transfers it answers the operations the app sends: the session opening with Sony's SDIO
 * handshake, the all-properties read 0x9209 (with 0xD215), storage and object listing,
 * GetObjectInfo, GetThumb and GetObject. Each JPEG file in its folder is a picture on its card; a
 * file added while it runs is a new shot, offered under handle 0xFFFFC001 and reported through
 * 0xD215 above 0x8000 until the app has fetched it.
 */
package com.example.paicam.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serves one camera at a time through the static current instance: attach builds it from the
 * folder's sorted JPEGs, the shadow hands each bulk OUT transfer to receive, which queues a data
 * and a response container, and each bulk IN transfer drains that queue through send, splitting a
 * container over several reads when the phone's buffer is shorter.
 */
public class SonyCameraStandIn {
    public static final String NAME = "Sony Camera (stand-in)";
    private static final int STORAGE_ID = 0x00010001;
    private static final int NEW_SHOT = 0xFFFFC001;
    private static final int OK = 0x2001, NOT_SUPPORTED = 0x2005, INVALID_HANDLE = 0x2009;
    private static volatile SonyCameraStandIn current;

    private final File folder;
    private final UsbDevice device;
    /** The card's pictures; handle i + 1 is card.get(i). */
    private final List<File> card = new ArrayList<>();
    private final Set<File> known = new LinkedHashSet<>();
    private final List<File> newShots = new ArrayList<>();
    private final LinkedBlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
    private byte[] partial;
    private volatile boolean plugged = true;

    private SonyCameraStandIn(File folder) {
        this.folder = folder;
        for (File f : jpegs()) {
            card.add(f);
            known.add(f);
        }
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, 512, 0);
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", 6, 1, 1);
        ptp.setEndpoints(new Parcelable[] { in, out });
        UsbConfiguration config = new UsbConfiguration(1, "PTP", 0x80, 250);
        config.setInterfaces(new Parcelable[] { ptp });
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x054C, 0x0C34, 0, 0, 0, "Sony", NAME, "1.00",
                new UsbConfiguration[] { config }, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs the camera in; returns the intent with which Android announces it. */
    public static Intent attach(File folder) {
        current = new SonyCameraStandIn(folder);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(current.device, true);
        // Android delivers this intent itself when a device is attached; here it is only built and
        // returned, so the caller has to deliver it.
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, current.device);
    }

    /** Unplugs the camera; returns the broadcast with which Android announces it. */
    public static Intent unplug() {
        SonyCameraStandIn camera = current;
        camera.plugged = false;
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).removeUsbDevice(camera.device);
        // Android sends the detach broadcast itself; here it is only built and returned, so the
        // caller has to send it.
        return new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera.device);
    }

    private List<File> jpegs() {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /** The bulk endpoints of the camera's USB connection. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowCameraConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            SonyCameraStandIn camera = current;
            if (camera == null || !camera.plugged) return -1;
            return endpoint.getDirection() == 0x80 ? camera.send(buffer, offset, length, timeout)
                    : camera.receive(Arrays.copyOfRange(buffer, offset, offset + length));
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    private synchronized int send(byte[] buffer, int offset, int length, int timeout) {
        try {
            if (partial == null) partial = toPhone.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (partial == null) return -1;
        int n = Math.min(length, partial.length);
        System.arraycopy(partial, 0, buffer, offset, n);
        partial = n == partial.length ? null : Arrays.copyOfRange(partial, n, partial.length);
        return n;
    }

    /** A command container from the phone: answers it with its data, if any, and its response. */
    private int receive(byte[] command) {
        ByteBuffer b = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        int code = b.getShort(6) & 0xFFFF, transaction = b.getInt(8);
        int[] params = new int[(b.getInt(0) - 12) / 4];
        for (int i = 0; i < params.length; i++) params[i] = b.getInt(12 + 4 * i);
        int response = OK;
        try {
            byte[] data = answer(code, params);
            if (data != null) toPhone.add(container(2, code, transaction, data));
        } catch (IndexOutOfBoundsException e) {
            response = INVALID_HANDLE;
        } catch (UnsupportedOperationException e) {
            response = NOT_SUPPORTED;
        } catch (IOException e) {
            response = 0x2002;    // general error
        }
        toPhone.add(container(3, response, transaction, new byte[0]));
        return command.length;
    }

    private synchronized byte[] answer(int code, int[] params) throws IOException {
        switch (code) {
            case 0x1002:    // OpenSession
            case 0x1003:    // CloseSession
            case 0x9201:    // SDIO_Connect
                return null;
            case 0x9202:    // SDIO_GetExtDeviceInfo: the SDIO version and no extra codes
                return bytes(data().putShort((short) 0xC8).putInt(0));
            case 0x9209:    // all device properties
                for (File f : jpegs()) {
                    if (known.add(f)) newShots.add(f);
                }
                // Unlike a real Sony camera, which reports many properties, this answer holds only
                // 0xD215 and one F-number property with fixed values.
                return bytes(data().putLong(2)
                        .putShort((short) 0xD215).putShort((short) 4).put((byte) 0).put((byte) 1)
                        .putShort((short) 0).putShort((short) (newShots.isEmpty() ? 0 : 0x8000 + newShots.size())).put((byte) 0)
                        .putShort((short) 0x5007).putShort((short) 4).put((byte) 1).put((byte) 1)    // F-number, enumerated
                        .putShort((short) 280).putShort((short) 400).put((byte) 2)
                        .putShort((short) 2).putShort((short) 280).putShort((short) 400)
                        .putShort((short) 2).putShort((short) 280).putShort((short) 400)
                        );
            case 0x1004:    // GetStorageIDs
                return bytes(data().putInt(1).putInt(STORAGE_ID));
            case 0x1005:    // GetStorageInfo
                if (params[0] != STORAGE_ID) throw new IndexOutOfBoundsException();
                // Capacity and free space are fixed at 32 GiB and 16 GiB whatever the folder
                // holds, where a real card reports its own.
                ByteBuffer info = data().putShort((short) 4).putShort((short) 2).putShort((short) 0)
                        .putLong(32L << 30).putLong(16L << 30).putInt(-1);
                return bytes(string(string(info, "Memory Card"), ""));
            case 0x1007: {  // GetObjectHandles
                ByteBuffer handles = data().putInt(card.size());
                for (int i = 1; i <= card.size(); i++) handles.putInt(i);
                return bytes(handles);
            }
            case 0x1008: {  // GetObjectInfo
                File f = picture(params[0]);
                // Unlike a real camera, this leaves the pixel sizes zero and the dates and
                // keywords empty, and gives the whole file's length as the thumbnail size because
                // GetThumb here returns the whole file.
                ByteBuffer objectInfo = data().putInt(STORAGE_ID).putShort((short) 0x3801).putShort((short) 0)
                        .putInt((int) f.length()).putShort((short) 0x3801).putInt((int) f.length())
                        .putInt(0).putInt(0).putInt(0).putInt(0).putInt(24).putInt(0).putShort((short) 0).putInt(0).putInt(0);
                return bytes(string(string(string(string(objectInfo, f.getName()), ""), ""), ""));
            }
            case 0x100A:    // GetThumb: the stand-in's pictures are their own thumbnails
                return Files.readAllBytes(picture(params[0]).toPath());
            case 0x1009: {  // GetObject
                File f = picture(params[0]);
                if (params[0] == NEW_SHOT) card.add(newShots.remove(0));
                return Files.readAllBytes(f.toPath());
            }
            default:
                throw new UnsupportedOperationException();
        }
    }

    private File picture(int handle) {
        return handle == NEW_SHOT ? newShots.get(0) : card.get(handle - 1);
    }

    private static ByteBuffer data() {
        return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer b) {
        return Arrays.copyOf(b.array(), b.position());
    }

    private static ByteBuffer string(ByteBuffer b, String s) {
        if (s.isEmpty()) return b.put((byte) 0);
        b.put((byte) (s.length() + 1));
        for (char c : s.toCharArray()) b.putChar(c);
        return b.putChar((char) 0);
    }

    private static byte[] container(int type, int code, int transaction, byte[] payload) {
        return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12 + payload.length).putShort((short) type).putShort((short) code).putInt(transaction)
                .put(payload).array();
    }
}
