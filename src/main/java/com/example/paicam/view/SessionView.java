/*
 * Callbacks that carry camera events to a page: session start and stop, focus, live view, new
 * objects and finished pictures. The service can drop its registered view, and
 * TabletSessionFragment acts only on the session, UI-enable and picture calls.
 */
package com.example.paicam.view;

import android.graphics.Bitmap;

import com.example.paicam.ptp.Camera;
import com.example.paicam.ptp.model.LiveViewData;

/** 后台服务把相机事件交给前台拍摄页的回调 */
public interface SessionView {
    void cameraStarted(Camera camera);

    void cameraStopped(Camera camera);

    void enableUi(boolean enabled);

    void propertyChanged(int property, int value);

    void liveViewStarted();

    void liveViewStopped();

    void liveViewData(LiveViewData data);

    /**
     * TabletSessionFragment treats a null bitmap as a picture too large to decode and does not
     * queue it.
     */
    void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap bitmap, byte[] rawJpeg);

    void setCaptureBtnText(String text);

    void focusStarted();

    void focusEnded(boolean hasFocused);

    void objectAdded(int objectHandle, int format);
}
