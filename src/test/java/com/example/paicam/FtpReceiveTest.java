/*
 * Feeds files to the app's FTP server on port 9223, mostly with the default Pai / 123456 login,
 * and checks what follows. A picture must be queued, kept in history and shown, and its file
 * deleted. A wrong password must be refused and a file that is not a picture dropped. With auto
 * upload on, each picture must be sent once, in order and with its form fields, and a failed
 * upload must be reported. With save to phone on, the picture must be inserted into the gallery.
 */
package com.example.paicam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.widget.ImageView;

import com.example.paicam.host.PcSide;
import com.example.paicam.util.MyUtils;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** FTP receive, auto upload, save to phone. */
public class FtpReceiveTest extends AppTestBase {

    @Test
    public void ftpPictureIsQueuedKeptInHistoryShownAndItsFileDeleted() throws Exception {
        startPhone("");
        assertTrue(ftpUpload("Pai", "123456", "a.jpg", jpeg()));
        waitFor("the picture queued", () -> MyUtils.GetImageCount() == 1);
        assertEquals("a.jpg", MyUtils.mImageHistory.get(0).file);
        assertNotNull(((ImageView) view(R.id.session_image)).getDrawable());
        // The received file must be gone from the service's external files directory once the
        // picture is queued.
        assertFalse(new File(phone.service.get().getExternalFilesDir(null), "a.jpg").exists());
    }

    @Test
    public void wrongPasswordIsRefusedAndAFileThatIsNotAPictureIsDropped() throws Exception {
        startPhone("");
        assertFalse(ftpUpload("Pai", "654321", "a.jpg", jpeg()));
        // An anonymous login with an empty password is accepted, and the text file still arrives.
        assertTrue(ftpUpload("anonymous", "", "notes.txt", "not a picture".getBytes(StandardCharsets.UTF_8)));
        waitFor("the file to arrive", () -> phone.toasts().contains("FTP接收到文件：notes.txt"));
        // Idling gives any picture handling time to run before the test checks that nothing was
        // queued.
        phone.idle(100);
        assertEquals(0, MyUtils.GetImageCount());
        assertEquals(0, MyUtils.mImageHistory.size());
    }

    @Test
    public void autoUploadSendsThePictureToThePcAndEmptiesTheQueue() throws Exception {
        startPc();
        startPhone("127.0.0.1");
        autoUpload();
        byte[] picture = jpeg();
        assertTrue(ftpUpload("Pai", "123456", "shot1.jpg", picture));
        waitFor("the upload", () -> pc.uploads.size() == 1);
        PcSide.Upload upload = pc.uploads.get(0);
        assertEquals("1", upload.fields.get("print_count"));
        assertEquals("shot1.jpg", upload.fields.get("file_name"));
        assertEquals("PaiPhone", upload.fields.get("dev_name"));
        // No template is checked, so the checked-template JSON is an empty array.
        assertEquals("[]", upload.fields.get("template_name"));
        assertArrayEquals(picture, upload.image);
        waitFor("the queue to empty", () -> MyUtils.GetImageCount() == 0);
    }

    @Test
    public void twoPicturesArrivingTogetherAreEachSentOnceInTurn() throws Exception {
        startPc();
        startPhone("127.0.0.1");
        autoUpload();
        assertTrue(ftpUpload("Pai", "123456", "shot1.jpg", jpeg()));
        assertTrue(ftpUpload("Pai", "123456", "shot2.jpg", jpeg()));
        // Both pictures must have been sent and the queue emptied. The half-second pause then lets
        // a repeated send show up as a third upload.
        waitFor("the queue to empty", () -> MyUtils.GetImageCount() == 0 && pc.uploads.size() >= 2);
        Thread.sleep(500);
        assertEquals(2, pc.uploads.size());
        // Order follows the queue: shot1 goes first, and shot2 waits for shot1's reply.
        assertEquals("shot1.jpg", pc.uploads.get(0).fields.get("file_name"));
        assertEquals("shot2.jpg", pc.uploads.get(1).fields.get("file_name"));
    }

    @Test
    public void uploadThatCannotConnectReportsTheError() throws Exception {
        startPhone("127.0.0.1");
        autoUpload();
        assertTrue(ftpUpload("Pai", "123456", "a.jpg", jpeg()));
        waitFor("the error", () -> phone.toasts().stream().anyMatch(t -> t.startsWith("上传图像发生错误")));
    }

    @Test
    public void saveToPhonePutsTheFtpPictureInTheGallery() throws Exception {
        startPhone("");
        click(R.id.tab_settings);
        click(R.id.checkbox_save_pic_to_phone);
        assertTrue(ftpUpload("Pai", "123456", "a.jpg", jpeg()));
        // The insert must target the external images collection of MediaStore.
        waitFor("the gallery insert", () -> shadowOf(phone.app.getContentResolver()).getInsertStatements().stream()
                .anyMatch(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
    }
}
