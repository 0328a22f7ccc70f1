/*
 * Tests the WebSocket link to the PC and what travels over it. It covers the link state on two
 * pages, template lists with their dev-info answer, template toggling, remote reprint and notices,
 * and broadcasts of other commands. It also covers discovery replies, manual address entry,
 * MyUtils worker threads ending, and log lines reaching the PC.
 */
package com.example.paicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.paicam.util.MyUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** PC link, templates, template toggle, remote reprint, notices, discovery reply, manual address, logs. */
public class PcLinkTest extends AppTestBase {

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Starts the PC and a phone pointed at it, then waits until the PC sees exactly one connection
     * and MyUtils reports the link up.
     */
    private void connect() throws Exception {
        startPc();
        startPhone("127.0.0.1");
        waitFor("the WebSocket link", () -> pc.connections() == 1 && MyUtils.isWsConnected());
    }

    @Test
    public void linkStateIsShownOnSessionAndSettingsPages() throws Exception {
        connect();
        waitFor("connected shown", () -> text(R.id.session_pc_state).equals("已连接电脑端"));
        // The linked state is drawn in Color.BLUE on the session page.
        assertEquals(Color.BLUE, ((TextView) view(R.id.session_pc_state)).getCurrentTextColor());
        click(R.id.tab_settings);
        assertEquals("已连接电脑端", text(R.id.textview_pai_connect_pc_state));
        // Stopping the PC drops the link. pc is set to null so that stopAll does not stop it a
        // second time.
        pc.stop();
        pc = null;
        // The settings page must follow the link going down without being reopened.
        waitFor("not connected shown", () -> text(R.id.textview_pai_connect_pc_state).equals("未连接电脑端"));
        assertEquals(0xFFFF0000, ((TextView) view(R.id.textview_pai_connect_pc_state)).getCurrentTextColor());
    }

    @Test
    public void templatesFromThePcFillThePageAndDevInfoAnswers() throws Exception {
        connect();
        click(R.id.tab_template);
        pc.send("{\"type\":\"template\",\"templates\":[\"A\",\"B\"]}");
        // dev-info names both templates, so newly received templates start out checked.
        waitFor("dev-info", () -> pc.wsMessages.contains(
                "{\"type\":\"dev-info\",\"data\":{\"dev-name\":\"PaiPhone\",\"template-name\":[\"A\",\"B\"]}}"));
        waitFor("the list", () -> ((ListView) view(R.id.template_list)).getAdapter().getCount() == 2);
        // The empty-list text is hidden while the list has items.
        assertEquals(View.GONE, view(R.id.tv_template_empty).getVisibility());

        // A list without A must remove A from the page and from mTemplateChecked, not only uncheck
        // it.
        pc.send("{\"type\":\"template\",\"templates\":[\"B\"]}");
        waitFor("A removed", () -> ((ListView) view(R.id.template_list)).getAdapter().getCount() == 1);
        assertEquals("[\"B\"]", MyUtils.getCheckedTemplateJson());
        assertFalse(MyUtils.mTemplateChecked.containsKey("A"));

        // An empty template list brings the empty text back.
        pc.send("{\"type\":\"template\",\"templates\":[]}");
        waitFor("the empty text", () -> view(R.id.tv_template_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void templateClickFlipsItsCheckAndSendsDevInfo() throws Exception {
        connect();
        click(R.id.tab_template);
        pc.send("{\"type\":\"template\",\"templates\":[\"A\",\"B\"]}");
        waitFor("the list", () -> ((ListView) view(R.id.template_list)).getAdapter().getCount() == 2);
        // Item 0 is A. Clicking it unchecks it, so the dev-info sent afterwards names only B.
        clickItem(R.id.template_list, 0);
        ListView list = view(R.id.template_list);
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.item_checkbox)).isChecked());
        waitFor("dev-info", () -> pc.wsMessages.contains(
                "{\"type\":\"dev-info\",\"data\":{\"dev-name\":\"PaiPhone\",\"template-name\":[\"B\"]}}"));
    }

    @Test
    public void remoteReprintSendsTheHeadPictureWithItsCount() throws Exception {
        connect();
        // With nothing queued, the reprint must upload nothing. Waiting for the notice sent after
        // it gives the reprint time to be handled before the upload count is checked.
        pc.send("{\"cmd\":\"reprint\",\"count\":2}");
        pc.send("{\"cmd\":\"notify\",\"message\":\"empty queue\"}");
        waitFor("the notice", () -> phone.toasts().contains("empty queue"));
        assertEquals(0, pc.uploads.size());

        assertTrue(ftpUpload("Pai", "123456", "a.jpg", jpeg()));
        waitFor("the picture queued", () -> MyUtils.GetImageCount() == 1);
        // Once a picture is queued, the same command sends the queue head with count 2 as its
        // print count.
        pc.send("{\"cmd\":\"reprint\",\"count\":2}");
        waitFor("the reprint", () -> pc.uploads.size() == 1);
        assertEquals("2", pc.uploads.get(0).fields.get("print_count"));
        assertEquals("a.jpg", pc.uploads.get(0).fields.get("file_name"));
    }

    @Test
    public void noticesShowAToastOtherMessagesAreBroadcastAndNonJsonIsIgnored() throws Exception {
        connect();
        final List<String> broadcasts = new ArrayList<>();
        // Listens on the app's local broadcast action, where the message text arrives in the data
        // extra.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("com.example.paiapplication.MyLocalBroadCast"));
        // A message that is not JSON must be ignored without a toast and without closing the link.
        pc.send("not json");
        pc.send("{\"cmd\":\"other\"}");
        pc.send("{\"cmd\":\"notify\",\"message\":\"hi\"}");
        waitFor("the notice", () -> phone.toasts().contains("hi"));
        waitFor("the broadcast", () -> broadcasts.size() == 1);
        // Exactly one broadcast arrives, and its data includes code 2001.
        assertTrue(broadcasts.get(0).contains("\"code\":2001"));
        assertFalse(phone.toasts().contains("not json"));
        assertTrue(MyUtils.isWsConnected());
    }

    @Test
    public void discoveryReplySavesShowsConnectsAndTestsTheAddress() throws Exception {
        startPc();
        startPhone("");
        click(R.id.tab_settings);
        // serviceHandler is read by reflection so that the test can post a discovery reply
        // directly: arg1 1001 with the PC's address as JSON.
        Handler serviceHandler = ReflectionHelpers.getField(phone.service.get(), "serviceHandler");
        Message reply = Message.obtain(serviceHandler);
        reply.arg1 = 1001;
        reply.obj = "{\"ip\":\"127.0.0.1\"}";
        reply.sendToTarget();
        // The reply must make the app connect, show the address on the settings page, store it as
        // pai_server_ip and test the link. The link test posts a line to the PC's log and toasts
        // the result.
        waitFor("the link", () -> pc.connections() >= 1);
        waitFor("the address shown", () -> text(R.id.textview_pai_custom_pc_ip).equals("127.0.0.1"));
        assertEquals("127.0.0.1", phone.app.getSharedPreferences("pai_config", 0).getString("pai_server_ip", ""));
        waitFor("the connection test", () -> phone.toasts().contains("电脑端连接正常：127.0.0.1") && !pc.logs.isEmpty());
        assertTrue(phone.toasts().contains("已发现电脑端：127.0.0.1"));

        // Posting the same address again must only toast that it is unchanged.
        Message again = Message.obtain(serviceHandler);
        again.arg1 = 1001;
        again.obj = "{\"ip\":\"127.0.0.1\"}";
        again.sendToTarget();
        waitFor("same address", () -> phone.toasts().contains("电脑端IP未变化：127.0.0.1"));
    }

    @Test
    public void connectButtonSavesTheAddressAndReconnectsButNotWhenEmpty() throws Exception {
        startPc();
        startPhone("");
        click(R.id.tab_settings);
        // Typing an address and pressing connect must save it and link to the PC.
        type(R.id.textview_pai_custom_pc_ip, "127.0.0.1");
        click(R.id.button_pai_dev_connect_check);
        waitFor("the link", () -> pc.connections() == 1);
        assertEquals("127.0.0.1", phone.app.getSharedPreferences("pai_config", 0).getString("pai_server_ip", ""));

        // An empty address must be refused with a prompt. Half a second later there must still be
        // one connection, with the old link up.
        type(R.id.textview_pai_custom_pc_ip, "");
        click(R.id.button_pai_dev_connect_check);
        assertTrue(phone.toasts().contains("请输入电脑端IP"));
        phone.idle(500);
        assertEquals(1, pc.connections());
        assertTrue(MyUtils.isWsConnected());
    }

    @Test
    public void toastAndReportThreadsEndOnceDone() throws Exception {
        startPhone("");
        // Threads already running MyUtils workers are recorded first, so only threads started by
        // the three calls below are awaited.
        Set<Thread> before = myUtilsThreads();
        MyUtils.ShowInfo(phone.app, "notice");
        MyUtils.ShowInfoShort("short notice");
        MyUtils.PostExceptionToCloud(new Exception("report"));
        // A toast's thread ends by the app's clock, which runs on only as the phone idles.
        int seconds = 0;
        do {
            // Fails after 30 rounds, each of which moves the app's clock on by one second.
            assertTrue("the toast and report threads still run", seconds++ < 30);
            phone.idle(1000);
            Thread.sleep(100);
        } while (!before.containsAll(myUtilsThreads()));
    }

    /** The threads running MyUtils' own workers. */
    private static Set<Thread> myUtilsThreads() {
        // A thread counts when any frame of its stack is in a nested or anonymous class of
        // MyUtils, since those class names start with MyUtils$.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue())
                .anyMatch(frame -> frame.getClassName().startsWith(MyUtils.class.getName() + "$")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void logLinesGoToThePc() throws Exception {
        connect();
        MyUtils.LogToServer("camera log line");
        // The PC's log entry must carry both the line and the device name.
        waitFor("the log", () -> pc.logs.stream().anyMatch(l -> l.contains("camera log line") && l.contains("PaiPhone")));
    }
}
