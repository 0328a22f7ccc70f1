/*
 * Declares what a USB camera offers and the listener interfaces it reports through. CameraListener
 * receives session, property, live-view, capture, bulb, focus and object events. The three
 * narrower listeners each answer one request: storages and object handles, one object's info and
 * thumbnail, or one full image. Results come back through these callbacks rather than as return
 * values.
 */
package com.example.paicam.ptp;

import android.graphics.Bitmap;

import com.example.paicam.ptp.model.LiveViewData;
import com.example.paicam.ptp.model.ObjectInfo;

/** A camera on USB, and the callbacks through which it reports. */
public interface Camera {

    interface CameraListener {
        void onCameraStarted(Camera camera);

        void onCameraStopped(Camera camera);

        void onNoCameraFound();

        void onError(String description);

        void onPropertyChanged(int property, int value);

        void onPropertyStateChanged(int property, boolean enabled);

        void onPropertyDescChanged(int property, Object[] values);

        void onLiveViewStarted();

        void onLiveViewData(LiveViewData data);

        void onLiveViewStopped();

        void onCapturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap bitmap, byte[] rawJpeg);

        void onBulbStarted();

        void onBulbExposureTime(int seconds);

        void onBulbStopped();

        void onFocusStarted();

        void onFocusEnded(boolean hasFocused);

        void onFocusPointsChanged();

        void onObjectAdded(int objectHandle, int format);
    }

    interface StorageInfoListener {
        void onStorageFound(int storageId, String description);

        void onAllStoragesFound();

        void onImageHandlesRetrieved(int[] objectHandles);
    }

    interface RetrieveImageInfoListener {
        void onImageInfoRetrieved(int objectHandle, ObjectInfo objectInfo, Bitmap thumbnail);
    }

    interface RetrieveImageListener {
        void onImageRetrieved(int objectHandle, Bitmap image);
    }

    /** inSampleSize used when a captured picture is decoded */
    void setCapturedPictureSampleSize(int sampleSize);

    /** Lists the storages: onStorageFound for each, then onAllStoragesFound. */
    void retrieveStorages(StorageInfoListener listener);

    /** Lists the objects of one format (0 for all) on a storage. */
    void retrieveImageHandles(StorageInfoListener listener, int storageId, int objectFormat);

    /**
     * In PtpCamera the listener is called only on success, so a failed request gets no callback at
     * all and callers must not wait for one.
     */
    void retrieveImageInfo(RetrieveImageInfoListener listener, int objectHandle);

    /**
     * In PtpCamera no callback is made when the transfer fails or the image cannot be decoded.
     */
    void retrieveImage(RetrieveImageListener listener, int objectHandle);

    String getDeviceName();
}
