/*
 * Drives a camera attached by intent with a card folder. A shot written after attach must be
 * fetched, shown, kept in history, uploaded to the PC and then popped, and unplugging must show
 * the camera stopped. With no page registered, the service must queue and send the shot itself.
 * Pictures already on the card must each toast their size.
 */
package com.example.paicam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import com.example.paicam.host.SonyCameraStandIn;
import com.example.paicam.util.MyUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Sony camera on USB, camera card read. */
public class CameraJobsTest extends AppTestBase {

    private File card;

    /**
     * Pictures named here are written before the camera attaches. Waiting for the camera's name
     * shows that cameraStarted has reached the session page.
     */
    private void plugIn(String... pictures) throws Exception {
        card = temp.newFolder("card");
        for (String name : pictures) Files.write(new File(card, name).toPath(), jpeg());
        phone.activity.newIntent(SonyCameraStandIn.attach(card));
        waitFor("the camera's name", () -> ((TextView) view(R.id.session_camera_name)).getText().toString()
                .equals(SonyCameraStandIn.NAME));
    }

    @Test
    public void newShotIsFetchedShownQueuedAndSentThenUnplugShowsTheCameraStopped() throws Exception {
        startPc();
        startPhone("127.0.0.1");
        autoUpload();
        plugIn();
        byte[] shot = jpeg();
        // The file is written only after attach, so it arrives as a new shot rather than as a card
        // picture.
        Files.write(new File(card, "DSC00001.JPG").toPath(), shot);
        waitFor("the upload", () -> pc.uploads.size() == 1);
        assertEquals("DSC00001.JPG", pc.uploads.get(0).fields.get("file_name"));
        // PaiPhone is the app's default device name, sent with every upload.
        assertEquals("PaiPhone", pc.uploads.get(0).fields.get("dev_name"));
        assertArrayEquals(shot, pc.uploads.get(0).image);
        assertNotNull(((ImageView) view(R.id.session_image)).getDrawable());
        assertEquals("DSC00001.JPG", MyUtils.mImageHistory.get(0).file);
        // The queue empties only once the PC's reply pops the sent picture.
        waitFor("the reply to pop it", () -> MyUtils.GetImageCount() == 0);

        // The unplug broadcast must reach cameraStopped, which replaces the name with the
        // disconnected text.
        phone.app.sendBroadcast(SonyCameraStandIn.unplug());
        waitFor("camera stopped", () -> ((TextView) view(R.id.session_camera_name)).getText().toString().equals("相机已断开"));
    }

    @Test
    public void withNoPageShowingTheServiceQueuesAndSendsTheShotItself() throws Exception {
        startPc();
        startPhone("127.0.0.1");
        autoUpload();
        plugIn();
        // With the session page unregistered, no fragment callback can queue the shot, so the
        // upload proves the service handles it.
        phone.service.get().unregisterSessionView();
        Files.write(new File(card, "DSC00002.JPG").toPath(), jpeg());
        waitFor("the upload", () -> pc.uploads.size() == 1);
        assertEquals("DSC00002.JPG", pc.uploads.get(0).fields.get("file_name"));
        waitFor("the queue to empty", () -> MyUtils.GetImageCount() == 0);
        assertEquals(1, MyUtils.mImageHistory.size());
    }

    @Test
    public void cardPicturesAreReadAndTheirSizesShown() throws Exception {
        startPhone("");
        plugIn("DSC00010.JPG", "DSC00011.JPG");
        // 16 by 12 are the sizes jpeg() draws, and each of the two card pictures must toast them
        // once.
        waitFor("both sizes", () -> phone.toasts().stream().filter("width: 16, height: 12"::equals).count() == 2);
    }
}
