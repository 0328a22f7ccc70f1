package com.example.paicam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.paicam.host.PcSide;
import com.example.paicam.host.Phone;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the app on the stand-in phone (and the PC stand-in) and stops them after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Phone phone;
    protected PcSide pc;

    protected PcSide startPc() throws Exception {
        return pc = new PcSide(temp.newFolder("pc"), "127.0.0.1");
    }

    protected Phone startPhone(String pcAddress) {
        return phone = new Phone(pcAddress);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            phone.idle(20);
            Thread.sleep(20);
        }
    }

    /** A small JPEG, as a camera would upload it. */
    public static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Uploads a file to the app's FTP server as a camera does; false when the login is refused. */
    protected static boolean ftpUpload(String user, String password, String name, byte[] data) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", 9223);
        try {
            if (!ftp.login(user, password)) return false;
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            assertTrue(ftp.storeFile(name, new ByteArrayInputStream(data)));
            ftp.logout();
            return true;
        } finally {
            ftp.disconnect();
        }
    }

    protected <T extends View> T view(int id) {
        return phone.activity.get().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Turns auto upload on in settings, then goes back to the session page. */
    protected void autoUpload() {
        click(R.id.tab_settings);
        click(R.id.checkbox_pic_auto_upload);
        click(R.id.tab_session);
    }

    protected void clickItem(int listId, int position) {
        AdapterView<?> list = view(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected Activity activity() {
        return phone.activity.get();
    }

    @After
    public void stopAll() throws Exception {
        if (phone != null) phone.stop();
        if (pc != null) pc.stop();
    }
}
