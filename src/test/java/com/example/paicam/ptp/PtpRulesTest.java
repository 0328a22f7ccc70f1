/*
 * Checks how the PTP picture retrieval, the Sony event check and the all-properties read react to
 * scripted camera answers, with no device attached. The io lambda plays the camera. It reads each
 * command's operation code back out of its encoded container and records it in sent. It feeds back
 * any payload scripted in data under that code, then answers with the code scripted in responses.
 * RecordingCamera captures what the code under test hands to the camera callbacks, so each test
 * scripts data and responses, runs one action or command, and then checks sent and the captured
 * lists.
 */
package com.example.paicam.ptp;

import static com.example.paicam.AppTestBase.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.paicam.ptp.commands.RetrievePictureAction;
import com.example.paicam.ptp.commands.sony.SonyEventCheckAction;
import com.example.paicam.ptp.commands.sony.SonyGetAllDevicePropDescCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The PTP rules that the camera jobs rest on, run against a scripted device. */
@RunWith(RobolectricTestRunner.class)
public class PtpRulesTest {
    /**
     * The object handle every retrieval here asks for, and the one the event check is expected to
     * report when a new object appears.
     */
    private static final int HANDLE = 0xFFFFC001;

    /** Records what the camera would hand on. */
    private static class RecordingCamera extends SonyCamera {
        /**
         * One entry per onPictureReceived call, holding filename, thumbnail, bitmap and raw bytes
         * in that order; the handle argument is not kept.
         */
        final List<Object[]> pictures = new ArrayList<>();
        final List<Integer> added = new ArrayList<>();

        RecordingCamera() {
            super(null, null, null, "test");
        }

        @Override
        public void onPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap bitmap, byte[] rawJpeg) {
            pictures.add(new Object[] { filename, thumbnail, bitmap, rawJpeg });
        }

        @Override
        public void onEventObjectAdded(int objectHandle) {
            added.add(objectHandle);
        }
    }

    /** Makes every decode run out of memory, as a picture too large for the phone does. */
    @Implements(BitmapFactory.class)
    public static class OutOfMemoryDecoder {
        /**
         * Only the four-argument decodeByteArray is replaced; other BitmapFactory methods keep
         * their Robolectric behaviour.
         */
        @Implementation
        protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
            throw new OutOfMemoryError();
        }
    }

    private final RecordingCamera camera = new RecordingCamera();
    private final Map<Integer, byte[]> data = new HashMap<>();
    private final Map<Integer, Integer> responses = new HashMap<>();
    private final List<Integer> sent = new ArrayList<>();

    /** Answers each operation with its scripted data and response (OK unless scripted). */
    private final PtpCamera.IO io = command -> {
        // In a PTP container header, bytes 0-3 hold the length, 4-5 the container type and 6-7 the
        // operation code, which is why the code is read at offset 6.
        ByteBuffer out = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        command.encodeCommand(out);
        // Masked to unsigned so vendor codes match the map keys: 0x9209 reads as the short -28151,
        // and & 0xFFFF turns it back into 37385, which is 0x9209.
        int code = out.getShort(6) & 0xFFFF;
        sent.add(code);
        if (data.containsKey(code)) {
            ByteBuffer in = ByteBuffer.allocate(12 + data.get(code).length).order(ByteOrder.LITTLE_ENDIAN);
            // Builds a data container with the total length, type 2, the same code, transaction id
            // 0 and the payload. Position 12 hands decodeData the buffer just past the header. For
            // the 65-byte object-info payload, the capacity and length field are 77.
            in.putInt(in.capacity()).putShort((short) 2).putShort((short) code).putInt(0).put(data.get(code)).position(12);
            command.decodeData(in, in.capacity());
        }
        ByteBuffer response = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // A response container of type 3 carries the scripted code, or 0x2001 (OK) when none is
        // scripted, so removing an entry from responses brings back OK.
        response.putInt(12).putShort((short) 3).putShort((short) (int) responses.getOrDefault(code, 0x2001)).putInt(0);
        command.decodeResponse(response);
    };

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void objectInfo(int thumbFormat) {
        // Lays out the start of a PTP ObjectInfo: storage 1, object format 0x3801, protection 0,
        // compressed size 100, then the given thumbnail format, 14 bytes in all.
        ByteBuffer b = le(80).putInt(1).putShort((short) 0x3801).putShort((short) 0).putInt(100).putShort((short) thumbFormat);
        // Leaves 38 zero bytes, covering the thumbnail size through the sequence number, so the
        // filename's count byte lands at offset 52.
        b.position(b.position() + 38);
        // PTP strings start with their character count including the terminator: 5 letters plus
        // the null make 6, each written as a little-endian UTF-16 unit.
        b.put((byte) 6);
        for (char c : "a.jpg\0".toCharArray()) b.putChar(c);
        // Trims to the 65 bytes written (14 + 38 + 1 + 12), so the dataset ends right after the
        // filename.
        data.put(0x1008, Arrays.copyOf(b.array(), b.position()));
    }

    private void retrieve() {
        new RetrievePictureAction(camera, HANDLE, 1).exec(io);
    }

    @Test
    public void aResponseOtherThanOkEndsTheRetrievalWithNoPicture() {
        objectInfo(0x3801);
        data.put(0x100A, jpeg());
        data.put(0x1009, jpeg());
        // A non-OK answer to the object-info request; the assert below expects no other operation
        // to follow it.
        responses.put(0x1008, 0x2009);
        retrieve();
        assertEquals(Arrays.asList(0x1008), sent);

        // sent and camera.pictures are not cleared between the two runs, so the final check covers
        // both retrievals.
        responses.remove(0x1008);
        responses.put(0x1009, 0x2002);
        retrieve();
        assertTrue(camera.pictures.isEmpty());
    }

    @Test
    public void aThumbnailThatIsNotJpegIsSkippedAndThePictureStillComes() {
        // No 0x100A payload is scripted, so any thumbnail request would show only through sent.
        objectInfo(0x3000);
        byte[] picture = jpeg();
        data.put(0x1009, picture);
        retrieve();
        assertFalse(sent.contains(0x100A));
        assertEquals(1, camera.pictures.size());
        Object[] received = camera.pictures.get(0);
        // The dataset's null terminator must not reach the filename.
        assertEquals("a.jpg", received[0]);
        assertNull(received[1]);
        assertNotNull(received[2]);
        assertArrayEquals(picture, (byte[]) received[3]);
    }

    @Test
    @Config(shadows = OutOfMemoryDecoder.class)
    public void aPictureTooLargeToDecodeIsReportedWithNoBitmapAndNoBytes() {
        objectInfo(0x3000);
        data.put(0x1009, new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        retrieve();
        assertEquals(1, camera.pictures.size());
        // Even the raw bytes are expected as null, not just the two bitmaps.
        assertArrayEquals(new Object[] { "a.jpg", null, null, null }, camera.pictures.get(0));
    }

    /** The all-properties dataset: its u64 count, then 0xD215 as u16 with the given value. */
    private static ByteBuffer shotCounter(int value, int extra) {
        // Writes 11 descriptor bytes: the code, data type 4, single bytes 0 and 1, a u16 default
        // of 0, the value as u16 and a final 0. The buffer is left at position 19 so callers can
        // put extra bytes after it.
        return le(8 + 11 + extra).putLong(1).putShort((short) 0xD215).putShort((short) 4).put((byte) 0).put((byte) 1)
                .putShort((short) 0).putShort((short) value).put((byte) 0);
    }

    @Test
    public void newObjectIsReportedOnlyAbove0x8000() {
        // At exactly 0x8000 no object-added callback is expected, while 0x8001 must report HANDLE
        // once.
        data.put(0x9209, shotCounter(0x8000, 0).array());
        new SonyEventCheckAction(camera).exec(io);
        assertTrue(camera.added.isEmpty());

        data.put(0x9209, shotCounter(0x8001, 0).array());
        new SonyEventCheckAction(camera).exec(io);
        assertEquals(Arrays.asList(HANDLE), camera.added);
    }

    @Test
    public void allPropertiesReadKeepsWhatItParsedWhenTheDataEndsShortOrBreaks() {
        byte[][] tails = {
                { 1, 2, 3 },                                   // too short for a descriptor
                { 0x07, 0x50, 0x42, 0x00, 1, 1, 0, 0, 0, 0 },  // a data type that does not exist
                { 0x07, 0x50, 0x06, 0x00, 1, 1, 0, 0, 0 },     // ends inside a u32 value
        };
        // Each tail follows a complete descriptor for 0xD215, so the parser has to keep that one
        // entry whatever the tail holds.
        for (byte[] tail : tails) {
            ByteBuffer b = shotCounter(0x8001, tail.length);
            b.put(tail);
            data.put(0x9209, b.array());
            SonyGetAllDevicePropDescCommand command = new SonyGetAllDevicePropDescCommand(camera);
            // Runs the command straight through io, without an action, so its parsed list can be
            // read afterwards.
            io.handleCommand(command);
            assertEquals(1, command.getAllDevicePropsList().size());
            assertEquals(0xD215, command.getAllDevicePropsList().get(0).code);
            assertEquals(0x8001, command.getAllDevicePropsList().get(0).currentValue);
        }
    }
}
