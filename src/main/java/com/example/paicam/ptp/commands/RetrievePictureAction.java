package com.example.paicam.ptp.commands;

import android.graphics.Bitmap;

import com.example.paicam.ptp.PtpAction;
import com.example.paicam.ptp.PtpCamera;
import com.example.paicam.ptp.model.ObjectInfo;

/**
 * Get a picture and its thumbnail from the camera and hand them to the
 * camera's picture callback. @see com.example.paicam.ptp.PtpAction.
 */
public class RetrievePictureAction implements PtpAction {
	
	private final PtpCamera camera;
	private final int objectHandle;
	private final int sampleSize;

	/**
	 * @param camera
	 *            The camera
	 * @param objectHandle
	 *            The picture's camera handle.
	 * @param sampleSize
	 *            The sample size passed to the object download.
	 */
	public RetrievePictureAction(PtpCamera camera, int objectHandle, int sampleSize) {
		this.camera = camera;
		this.objectHandle = objectHandle;
		this.sampleSize = sampleSize;
	}

	@Override
	public void exec(PtpCamera.IO io) {
		// Any response other than OK ends the action with no callback.
		GetObjectInfoCommand objectInfo = new GetObjectInfoCommand(camera, objectHandle);
		io.handleCommand(objectInfo);
		if (objectInfo.getResponseCode() != PtpCamera.RESPONSE_OK) return;
		ObjectInfo info = objectInfo.getObjectInfo();
		if (info == null) return;
		// Stays null if the thumbnail is not JPEG or its fetch fails; the picture is still
		// delivered without it.
		Bitmap thumb = null;
        int format_code = info.thumbFormat;
        // Only JPEG / EXIF-JPEG thumbnails are fetched
        if (format_code == 0x3808 || format_code == 0x3801 ) {
        	GetThumb gt = new GetThumb(camera, objectHandle);
        	io.handleCommand(gt);
        	if (gt.getResponseCode() == PtpCamera.RESPONSE_OK){
        		thumb = gt.getBitmap();
        	}
     	}
        // Runs after the thumbnail step so an out-of-memory report can still carry the thumbnail.
        GetObjectCommand getObject = new GetObjectCommand(camera, objectHandle, sampleSize);
        io.handleCommand(getObject);
        // A failed download drops the picture, even when a thumbnail was fetched.
        if (getObject.getResponseCode() != PtpCamera.RESPONSE_OK) return;
        if (getObject.getBitmap() == null){
            // Only out-of-memory is reported, with a null bitmap and null bytes; other null-bitmap
            // cases send nothing.
            if (getObject.isOutOfMemoryError()) {
                camera.onPictureReceived(objectHandle, objectInfo.getObjectInfo().filename, thumb, null, null);
            }
            return;
        }
		camera.onPictureReceived(objectHandle,
                                objectInfo.getObjectInfo().filename,
                                thumb,
                                getObject.getBitmap(),
                                getObject.getRawJpegBytes());
	}

	@Override
	public void reset() {

	}
}
