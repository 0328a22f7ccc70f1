/*
 * Covers the reprint page, the stored settings and the FTP login editor. A picture first reaches
 * history by FTP. A reprint sends the picked picture with the typed count. It refuses when nothing
 * is picked or no PC address is set, sends one copy for a count that is not a number, and clear
 * empties both history and grid. Settings and an edited FTP login must survive a restart, and
 * after the FTP restart button only the new login is accepted.
 */
package com.example.paicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.paicam.util.MyUtils;

import org.junit.Test;

/** Reprint page, settings, FTP login setup. */
public class PagesTest extends AppTestBase {

    /**
     * Uses the default FTP login and waits until the picture is in history before opening the
     * reprint page, so the grid is built with it.
     */
    private void pictureInHistory() throws Exception {
        assertTrue(ftpUpload("Pai", "123456", "a.jpg", jpeg()));
        waitFor("the picture", () -> MyUtils.mImageHistory.size() == 1);
        click(R.id.tab_reprint);
    }

    @Test
    public void reprintSendsThePickedPictureWithItsCount() throws Exception {
        startPc();
        startPhone("127.0.0.1");
        pictureInHistory();
        // Position 0 is the only picture in history.
        clickItem(R.id.reprint_grid, 0);
        type(R.id.reprint_count, "3");
        click(R.id.reprint_btn);
        waitFor("the reprint", () -> pc.uploads.size() == 1);
        assertEquals("3", pc.uploads.get(0).fields.get("print_count"));
        assertEquals("a.jpg", pc.uploads.get(0).fields.get("file_name"));
        waitFor("the answer", () -> phone.toasts().contains("补打成功"));
    }

    @Test
    public void reprintRulesNoPickBadCountNoPcAndClear() throws Exception {
        startPc();
        startPhone("127.0.0.1");
        pictureInHistory();
        // Nothing is picked yet, so the first press must only toast and send nothing.
        click(R.id.reprint_btn);
        assertTrue(phone.toasts().contains("请先选择一张照片"));

        clickItem(R.id.reprint_grid, 0);
        type(R.id.reprint_count, "abc");
        click(R.id.reprint_btn);
        waitFor("the reprint", () -> pc.uploads.size() == 1);
        // The count typed as abc reaches the PC as 1.
        assertEquals("1", pc.uploads.get(0).fields.get("print_count"));

        // Emptying MyUtils.strPaiClientIP is enough to make the reprint refuse before any upload.
        MyUtils.strPaiClientIP = "";
        click(R.id.reprint_btn);
        assertTrue(phone.toasts().contains("未连接电脑端，无法补打"));

        click(R.id.reprint_clear_btn);
        assertEquals(0, MyUtils.mImageHistory.size());
        // The grid's adapter must be empty too, not only the history list.
        assertEquals(0, ((android.widget.GridView) view(R.id.reprint_grid)).getAdapter().getCount());
    }

    @Test
    public void settingsAreStoredAndComeBackAfterARestart() throws Exception {
        startPhone("");
        click(R.id.tab_settings);
        assertEquals("PaiPhone", ((TextView) view(R.id.textview_pai_dev_name)).getText().toString());
        assertFalse(((TextView) view(R.id.textview_pai_dev_IP)).getText().toString().isEmpty());
        click(R.id.checkbox_pic_auto_upload);
        click(R.id.checkbox_save_pic_to_phone);
        // Stopping and starting the phone again rebuilds the app, so the checks below read only
        // what was stored.
        phone.stop();

        startPhone("");
        click(R.id.tab_settings);
        assertTrue(((CheckBox) view(R.id.checkbox_pic_auto_upload)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkbox_save_pic_to_phone)).isChecked());
        // The stored choices must also be loaded back into the MyUtils flags, not only into the
        // checkboxes.
        assertTrue(MyUtils.pic_auto_upload && MyUtils.save_pic_to_phone);
    }

    @Test
    public void ftpLoginIsEditedShownAndUsedAfterRestart() throws Exception {
        startPhone("");
        click(R.id.tab_settings);
        click(R.id.button_pai_ftp_reset);
        // followActivities lets the activity started by the reset button come up before the top
        // activity is read.
        phone.followActivities();
        Activity editor = phone.top();
        assertTrue(editor instanceof AppSetupFtpActivity);
        ((EditText) editor.findViewById(R.id.setup_ftp_username)).setText("cam");
        ((EditText) editor.findViewById(R.id.setup_ftp_password)).setText("secret");
        editor.findViewById(R.id.setup_ftp_save).performClick();
        // Saving returns to the main page, whose FTP fields must then show the new login.
        phone.followActivities();
        // pai_config is the preferences file where the login is stored.
        SharedPreferences prefs = phone.app.getSharedPreferences("pai_config", 0);
        assertEquals("cam", prefs.getString("pai_ftp_username", ""));
        assertEquals("secret", prefs.getString("pai_ftp_password", ""));
        assertEquals("cam", ((TextView) view(R.id.edit_pai_ftp_username)).getText().toString());
        assertEquals("secret", ((TextView) view(R.id.edit_pai_ftp_password)).getText().toString());

        // The restart button brings the FTP server back with the stored login, so the new login is
        // accepted and the old default refused.
        click(R.id.button_pai_ftp_restart);
        assertTrue(ftpUpload("cam", "secret", "a.jpg", jpeg()));
        assertFalse(ftpUpload("Pai", "123456", "b.jpg", jpeg()));
    }
}
