/*
 * Shows the PC link state, the camera name and the latest picture, and drives the upload queue
 * kept in MyUtils. A captured picture is shown and pushed onto the queue, and with auto upload on
 * it is sent at once only if the queue was empty. Each upload runs on a MyThreadHttpUploadPhotos
 * thread that gets this page's MyHandler. OnSendBitmap2PCSuccess then pops the head and sends the
 * next, so pictures leave one at a time in arrival order. Callbacks can come before the views
 * exist, so the callback view writes check for null.
 */
package com.example.paicam.view;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.paicam.R;
import com.example.paicam.ptp.Camera;
import com.example.paicam.ptp.model.LiveViewData;
import com.example.paicam.util.MyUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 拍摄页：显示电脑端连接状态、相机名称和最新图像；相机拍摄的图像入队，
 * 开启自动上传时经 MyThreadHttpUploadPhotos 发往电脑端，MyHandler 收到回复后出队并发送下一张。
 */
public class TabletSessionFragment extends Fragment implements SessionView {

    /**
     * Created in onCreate and given to every upload thread. SetFragment lets it call back into
     * this page when an upload is answered.
     */
    private MyHandler handler;
    private TextView  textPcState, textCameraName;
    private ImageView imageView;
    /**
     * Kept apart from the TextView so that a camera event arriving before onCreateView, or a
     * recreated view, still shows the latest name.
     */
    private String    cameraName = "未连接相机";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView and before any upload, so the handler exists before
        // the first sendImage needs it.
        handler = new MyHandler(getActivity());
        handler.SetFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_session, container, false);
        textPcState    = rootView.findViewById(R.id.session_pc_state);
        textCameraName = rootView.findViewById(R.id.session_camera_name);
        imageView      = rootView.findViewById(R.id.session_image);
        textCameraName.setText(cameraName);
        // A freshly inflated view refreshes the link state and shows the queue head, so it is not
        // blank after the page is recreated.
        UpdateConnectPCState();
        ProcessFtpParam(null);
        return rootView;
    }

    /** 按 WebSocket 连接状态刷新电脑端连接文字和颜色 */
    public void UpdateConnectPCState() {
        // The shared state is updated before the null check, so it follows the WebSocket even
        // while no view exists.
        MyUtils.SetConnect2PCState(MyUtils.isWsConnected());
        if (textPcState == null) return;
        textPcState.setText(MyUtils.strPaiClientState);
        textPcState.setTextColor(MyUtils.iColorPaiClientState);
    }

    /** 向电脑端 /appLog 发送一次，提示电脑端是否应答 */
    public void TestConnection(final JSONObject json) {
        // The HTTP post runs on its own thread, off the main thread. An empty reply string counts
        // as no answer from the PC.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = MyUtils.HttpPostString("/appLog", json.toString());
                MyUtils.ShowInfoShort((reply.isEmpty() ? "电脑端无应答：" : "电脑端连接正常：") + MyUtils.strPaiClientIP);
            }
        }).start();
    }

    public void onFtpImageReceived(Bitmap bmp) {
        showImage(bmp);
    }

    /** 发送成功：队首图像出队，自动上传时发送下一张 */
    public void OnSendBitmap2PCSuccess(JSONObject json) {
        // The pop comes before the peek, so next is the picture after the one just sent. With auto
        // upload off, the rest stay queued until the PC asks for them.
        MyUtils.PopImageItem();
        MyUtils.ImageItem next = MyUtils.PeekImageItem();
        if (MyUtils.pic_auto_upload && next != null) sendImage(next);
    }

    /** 电脑端请求图像：发送队首图像 */
    public void ProcessReqImage(String json) {
        // Nothing is popped here; the head leaves the queue only when OnSendBitmap2PCSuccess runs,
        // so a repeated request resends the same picture.
        MyUtils.ImageItem head = MyUtils.PeekImageItem();
        if (head != null) sendImage(head);
    }

    /** 显示队首图像 */
    public void ProcessFtpParam(NotifyParam param) {
        // param is not read; the call only shows whatever is at the queue head, and onCreateView
        // passes null.
        MyUtils.ImageItem head = MyUtils.PeekImageItem();
        if (head != null) showImage(head.bmp);
    }

    private void showImage(Bitmap bmp) {
        // imageView is null before onCreateView, and recycled bitmaps are skipped rather than
        // drawn.
        if (imageView != null && bmp != null && !bmp.isRecycled()) imageView.setImageBitmap(bmp);
    }

    private void sendImage(MyUtils.ImageItem item) {
        ArrayList<Bitmap> list = new ArrayList<>();
        list.add(item.bmp);
        Map<String, String> map = new HashMap<>();
        map.put("print_count", "1");
        // Only the last path part is sent. For example, a file of /dcim/DSC00001.JPG goes out as
        // DSC00001.JPG, and a null or empty file goes out as photo.jpg.
        map.put("file_name", item.file != null && !item.file.isEmpty() ? new File(item.file).getName() : "photo.jpg");
        // The checked templates go as a JSON array, which the tests see as [] when none is
        // checked.
        map.put("template_name", MyUtils.getCheckedTemplateJson());
        // The bitmap list always holds one image, and the raw JPEG bytes travel alongside it.
        new MyThreadHttpUploadPhotos(getActivity(), list, item.rawJpeg, map, handler, 1).start();
    }

    // ===== SessionView =====

    @Override
    public void cameraStarted(Camera camera) {
        // The name is stored before the null check, so onCreateView can show it if the view does
        // not exist yet.
        cameraName = camera.getDeviceName();
        if (textCameraName != null) textCameraName.setText(cameraName);
    }

    @Override
    public void cameraStopped(Camera camera) {
        cameraName = "相机已断开";
        if (textCameraName != null) textCameraName.setText(cameraName);
    }

    @Override
    public void enableUi(boolean enabled) {
        // getView is null before onCreateView and after the view is destroyed, so the call is
        // skipped then.
        if (getView() != null) getView().setEnabled(enabled);
    }

    @Override
    public void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap bitmap, byte[] rawJpeg) {
        // A null bitmap is reported by file name and never queued, shown or sent.
        if (bitmap == null) {
            MyUtils.ShowInfoShort("图像过大，无法解码：" + filename);
            return;
        }
        showImage(bitmap);
        // ImageItem is an inner class, so it is built through the MyUtils.mUtils instance.
        MyUtils.ImageItem item = MyUtils.mUtils.new ImageItem();
        item.bmp     = bitmap;
        item.rawJpeg = rawJpeg;
        item.file    = (filename != null && !filename.isEmpty()) ? filename : "photo.jpg";
        // The push comes before the count check, so a count of 1 means this item is alone in the
        // queue. For example, with one picture already waiting for its reply the count is 2, and
        // this one waits for OnSendBitmap2PCSuccess.
        MyUtils.PushImageItem(item);
        // 队列原为空时立即发送；否则等前一张的回复再依次发送
        if (MyUtils.pic_auto_upload && MyUtils.GetImageCount() == 1) sendImage(item);
    }

    // 本页没有实时取景、对焦和拍摄按钮，以下事件无需显示
    @Override public void propertyChanged(int property, int value) { }
    @Override public void liveViewStarted() { }
    @Override public void liveViewStopped() { }
    @Override public void liveViewData(LiveViewData data) { }
    @Override public void setCaptureBtnText(String text) { }
    @Override public void focusStarted() { }
    @Override public void focusEnded(boolean hasFocused) { }
    @Override public void objectAdded(int objectHandle, int format) { }
}
