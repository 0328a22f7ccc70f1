/*
 * Fetches every device property descriptor from a Sony camera in one command and checks property
 * 0xD215 for a new object, calling the camera's object-added callback when one is reported. A
 * non-OK response ends the check with no callback.
 */
package com.example.paicam.ptp.commands.sony;

import com.example.paicam.ptp.PtpAction;
import com.example.paicam.ptp.PtpCamera;
import com.example.paicam.ptp.SonyCamera;
import com.example.paicam.ptp.model.DevicePropDesc;
import com.example.paicam.util.MyUtils;

import java.util.List;

public class SonyEventCheckAction implements PtpAction {
	private final SonyCamera camera;

	public SonyEventCheckAction(SonyCamera camera) {
		this.camera = camera;
	}

	public final SonyCamera getCamera() {
		return camera;
	}

	@Override
	public void exec(PtpCamera.IO io) {
		SonyGetAllDevicePropDescCommand allPropsCommand = new SonyGetAllDevicePropDescCommand(camera);
		io.handleCommand(allPropsCommand);
		if (allPropsCommand.getResponseCode() != PtpCamera.RESPONSE_OK) return;

		DevicePropDesc propdesc;
		List<DevicePropDesc> allDevicePropsList = allPropsCommand.getAllDevicePropsList();
		for (int i = 0; i < allDevicePropsList.size(); i++) {
			propdesc = allDevicePropsList.get(i);

			// Only code 0xD215 is acted on; every other descriptor in the list is ignored.
			switch (propdesc.code) {
			case 0xD215:
				// A value above 0x8000 reports a new object on the camera
				if (propdesc.currentValue != null){
					try {
						// The cast throws if the value is not an Integer; that is caught below.
						// The handle passed to the callback is always the fixed value -16383, not
						// the property value.
						if (((Integer) propdesc.currentValue)!=null && ((Integer) propdesc.currentValue)>0x8000)
						camera.onEventObjectAdded(-16383);
					} catch (Exception e) {
						// After reporting, the loop goes on to the remaining descriptors.
						MyUtils.PostExceptionToCloud(e);
					}
				}
				break;
			}
		}
	}

	@Override
	public void reset() {
	}
}
