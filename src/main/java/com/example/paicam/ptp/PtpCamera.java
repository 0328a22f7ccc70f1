/*
 * Owns one USB connection for its whole life. start spawns the worker, which opens the session
 * through the subclass and reports onCameraStarted. It then runs actions until shutdown or a
 * failed transfer, closes the connection and reports onCameraStopped. The retrieve methods only
 * enqueue jobs, so they return at once and their listeners are called later on the worker thread.
 */
package com.example.paicam.ptp;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.example.paicam.ptp.commands.Command;
import com.example.paicam.ptp.commands.GetIdListCommand;
import com.example.paicam.ptp.commands.GetObjectCommand;
import com.example.paicam.ptp.commands.GetObjectInfoCommand;
import com.example.paicam.ptp.commands.GetStorageInfoCommand;
import com.example.paicam.ptp.commands.GetThumb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A PTP camera on USB (PIMA 15740): a worker thread runs the queued PtpActions one at a time,
 * each command going out as a command container on the bulk-out endpoint and its data and
 * response containers coming back on bulk-in, little-endian. When the queue is empty the worker
 * runs the camera's idleAction, if it has one, every IDLE_MS.
 */
public abstract class PtpCamera implements Camera {

    /** Runs one command through its phases; a failed transfer ends the camera's session. */
    public interface IO {
        /**
         * Returns only after the response container is decoded. A failed transfer throws
         * IllegalStateException, which ends the worker loop.
         */
        void handleCommand(Command command);
    }

    public static final int RESPONSE_OK = 0x2001;
    private static final String TAG = "PtpCamera";
    /**
     * Limit for each bulk transfer; a transfer that times out fails, and the session ends with it.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Poll wait on the queue. When nothing is queued, this sets how often the idle action runs:
     * about 300 ms plus the action's own run time.
     */
    private static final int IDLE_MS = 300;
    /**
     * Size of each bulk-in read and of the first buffer; larger containers grow the buffer and are
     * read in further chunks.
     */
    private static final int CHUNK = 16384;

    private final UsbDeviceConnection connection;
    private final UsbEndpoint bulkIn, bulkOut;
    private final String deviceName;
    /**
     * Unbounded and thread-safe, so any thread may add actions while the worker takes them.
     */
    private final LinkedBlockingQueue<PtpAction> queue = new LinkedBlockingQueue<>();
    /**
     * Read once into a local before each call, so a concurrent setListener cannot clear it between
     * the check and the call.
     */
    private volatile CameraListener listener;
    private volatile boolean running;
    private Thread worker;
    /**
     * Advanced by nextTransactionId each time a command is encoded, which transact does on the
     * worker thread; the first command gets 0.
     */
    private int transactionId = 0;
    /**
     * Read when a retrieveImage job runs, not when it is queued, so a change also applies to jobs
     * already waiting.
     */
    protected volatile int sampleSize = 1;

    protected PtpCamera(UsbDeviceConnection connection, UsbEndpoint bulkIn, UsbEndpoint bulkOut, String deviceName) {
        this.connection = connection;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        this.deviceName = deviceName;
    }

    /** Opens the session the body needs; false ends the camera. */
    protected abstract boolean openSession(IO io);

    /** Work to run whenever the queue is empty, such as event polling; null for none. */
    protected abstract PtpAction idleAction();

    public void setListener(CameraListener listener) { this.listener = listener; }

    public boolean isRunning() { return running; }

    public void start() {
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() { work(); }
        }, TAG);
        worker.start();
    }

    public void shutdown() {
        running = false;
        // interrupt ends a blocked queue.poll at once through InterruptedException; otherwise the
        // loop stops when the current action returns and running is checked again.
        if (worker != null) worker.interrupt();
    }

    public void queue(PtpAction action) { queue.add(action); }

    public int nextTransactionId() { return transactionId++; }

    private void work() {
        IO io = new IO() {
            @Override
            public void handleCommand(Command command) { transact(command); }
        };
        try {
            // A failed handshake skips the loop and onCameraStarted but still runs finally, so the
            // listener gets onCameraStopped without a matching onCameraStarted.
            if (openSession(io)) {
                CameraListener l = listener;
                if (l != null) l.onCameraStarted(this);
                while (running) {
                    PtpAction action = queue.poll(IDLE_MS, TimeUnit.MILLISECONDS);
                    // The idle action is requested anew on each empty poll; null just loops back
                    // to the poll.
                    if (action == null) action = idleAction();
                    // running is checked again, so an action taken just as shutdown runs is
                    // dropped.
                    if (action != null && running) action.exec(io);
                }
            }
        } catch (InterruptedException e) {
            // shutdown
        } catch (RuntimeException e) {
            // Transfer failures land here as IllegalStateException, as does any RuntimeException
            // thrown by an action or listener on this thread.
            Log.w(TAG, "camera session ended: " + e);
        } finally {
            // Actions still queued are never run, and the closed connection cannot be reused; a
            // new PtpCamera is needed.
            running = false;
            connection.close();
            CameraListener l = listener;
            if (l != null) l.onCameraStopped(this);
        }
    }

    private void transact(Command command) {
        // 32 bytes hold the 12-byte header plus five u32 parameters, which is the limit for a
        // command.
        ByteBuffer out = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        command.encodeCommand(out);
        // Sends out.position(), the bytes actually written: for example 12 + 4 = 16 for one
        // parameter. Any shorter write counts as a failure.
        if (connection.bulkTransfer(bulkOut, out.array(), out.position(), TIMEOUT_MS) != out.position()) {
            throw new IllegalStateException("bulk-out transfer failed");
        }
        while (true) {
            ByteBuffer b = readContainer();
            // Type sits at offset 4: 2 is data and 3 is response. A container of any other type is
            // read and discarded, and the loop reads on.
            int type = b.getShort(4) & 0xFFFF;
            // Offset 12 skips length, type, code and transaction id, so decodeData starts at the
            // payload.
            b.position(12);
            if (type == 2) {
                command.decodeData(b, b.limit());
            } else if (type == 3) {
                command.decodeResponse(b);
                return;
            }
        }
    }

    /** Reads one container, whose first field is its whole length, over as many transfers as it takes. */
    private ByteBuffer readContainer() {
        byte[] data = new byte[CHUNK];
        // A first read under 12 bytes cannot hold a full header, including the length field read
        // next.
        int got = read(data, 0, CHUNK);
        if (got < 12) throw new IllegalStateException("short container: " + got);
        int length = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Example: a 40000-byte container fills 16384 bytes first, the array grows to 40000, then
        // reads of 16384 and 7232 complete it.
        if (length > CHUNK) data = Arrays.copyOf(data, length);
        while (got < length) got += read(data, got, Math.min(CHUNK, length - got));
        return ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private int read(byte[] buffer, int offset, int length) {
        int n = connection.bulkTransfer(bulkIn, buffer, offset, length, TIMEOUT_MS);
        // Only a negative count fails; a zero-byte read returns 0, and readContainer's loop simply
        // reads again.
        if (n < 0) throw new IllegalStateException("bulk-in transfer failed");
        return n;
    }

    public void onPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap bitmap, byte[] rawJpeg) {
        CameraListener l = listener;
        if (l != null) l.onCapturedPictureReceived(objectHandle, filename, thumbnail, bitmap, rawJpeg);
    }

    // ===== Camera =====

    @Override
    public void setCapturedPictureSampleSize(int sampleSize) { this.sampleSize = sampleSize; }

    @Override
    public String getDeviceName() { return deviceName; }

    /** An action with nothing to reset. */
    private abstract static class Job implements PtpAction {
        @Override
        public void reset() { }
    }

    @Override
    public void retrieveStorages(final StorageInfoListener listener) {
        queue(new Job() {
            @Override
            public void exec(IO io) {
                // GetStorageIDs takes no parameters. Each id is then queried within the same job,
                // so no other action runs in between.
                GetIdListCommand ids = new GetIdListCommand(PtpCamera.this, 0x1004);
                io.handleCommand(ids);
                // When the id list fails, no callback fires at all, not even onAllStoragesFound.
                if (ids.getResponseCode() != RESPONSE_OK) return;
                for (int id : ids.getIds()) {
                    GetStorageInfoCommand info = new GetStorageInfoCommand(PtpCamera.this, id);
                    io.handleCommand(info);
                    // A storage whose info request fails is skipped, and onAllStoragesFound is
                    // still called after the loop.
                    if (info.getResponseCode() == RESPONSE_OK) listener.onStorageFound(id, info.getDescription());
                }
                listener.onAllStoragesFound();
            }
        });
    }

    @Override
    public void retrieveImageHandles(final StorageInfoListener listener, final int storageId, final int objectFormat) {
        queue(new Job() {
            @Override
            public void exec(IO io) {
                // The parameters are the storage id, the object format (0 for any) and 0 as the
                // last parameter. On failure no callback is made.
                GetIdListCommand handles = new GetIdListCommand(PtpCamera.this, 0x1007, storageId, objectFormat, 0);
                io.handleCommand(handles);
                if (handles.getResponseCode() == RESPONSE_OK) listener.onImageHandlesRetrieved(handles.getIds());
            }
        });
    }

    @Override
    public void retrieveImageInfo(final RetrieveImageInfoListener listener, final int objectHandle) {
        queue(new Job() {
            @Override
            public void exec(IO io) {
                GetObjectInfoCommand info = new GetObjectInfoCommand(PtpCamera.this, objectHandle);
                io.handleCommand(info);
                if (info.getResponseCode() != RESPONSE_OK || info.getObjectInfo() == null) return;
                Bitmap thumb = null;
                int format = info.getObjectInfo().thumbFormat;
                // A thumbnail is fetched only for the JPEG and JFIF thumb formats, which
                // BitmapFactory can decode; other formats give a null thumbnail.
                if (format == 0x3801 || format == 0x3808) {
                    GetThumb gt = new GetThumb(PtpCamera.this, objectHandle);
                    io.handleCommand(gt);
                    // A failed GetThumb still reports the info, with the thumbnail left null.
                    if (gt.getResponseCode() == RESPONSE_OK) thumb = gt.getBitmap();
                }
                listener.onImageInfoRetrieved(objectHandle, info.getObjectInfo(), thumb);
            }
        });
    }

    @Override
    public void retrieveImage(final RetrieveImageListener listener, final int objectHandle) {
        queue(new Job() {
            @Override
            public void exec(IO io) {
                GetObjectCommand object = new GetObjectCommand(PtpCamera.this, objectHandle, sampleSize);
                io.handleCommand(object);
                // If decoding ran out of memory or failed, getBitmap is null, so no callback is
                // made.
                if (object.getResponseCode() == RESPONSE_OK && object.getBitmap() != null) {
                    listener.onImageRetrieved(objectHandle, object.getBitmap());
                }
            }
        });
    }
}
