/*
 * Sends Sony operation 0x9209 and decodes the returned data into a list of property descriptors,
 * which callers read through getAllDevicePropsList once the command has been handled. exec is
 * empty, so the work is done in encodeCommand and decodeData.
 */
package com.example.paicam.ptp.commands.sony;

import com.example.paicam.ptp.PtpCamera;
import com.example.paicam.ptp.SonyCamera;
import com.example.paicam.ptp.model.DevicePropDesc;
import com.example.paicam.ptp.model.SonyDevicePropDesc;
import com.example.paicam.util.MyUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SonyGetAllDevicePropDescCommand extends SonyCommand {
	
	private final String TAG = "SonyGetAllDevicePropDescCommand";
	/**
	 * Each decodeData call appends to this list without clearing it.
	 */
	private List<DevicePropDesc> allDevicePropsList=new ArrayList<DevicePropDesc>();
	
	public final List<DevicePropDesc> getAllDevicePropsList() {
		return allDevicePropsList;
	}
	public final void setAllDevicePropsList(List<DevicePropDesc> allDevicePropsList) {
		this.allDevicePropsList = allDevicePropsList;
	}

	public SonyGetAllDevicePropDescCommand (SonyCamera camera){
		super(camera);
	}

    @Override
    public void encodeCommand(ByteBuffer b) {
            encodeCommand(b,0x9209);
    }

	@Override
	public void exec(PtpCamera.IO io) {
	}

	@Override
	public void decodeData(ByteBuffer b, int length) {
			// After the base decode, 8 header bytes are skipped before the first descriptor.
			super.decodeData(b, length);
			((Buffer) b).position(b.position() + 8);	// skip values we don't care about
			while (b.hasRemaining()) {
					int available = b.limit() - b.position();
					// A descriptor is parsed only while more than 6 bytes remain. With 6 or fewer
					// left, those bytes are skipped and parsing stops.
					if (available > 6) {
						try {
									// If parsing fails, the rest of the buffer is dropped,
									// descriptors already parsed are kept, and the error is
									// reported.
									DevicePropDesc propdesc = new SonyDevicePropDesc(b,0,2);
									allDevicePropsList.add(propdesc);
							} catch (Exception e) {
										((Buffer) b).position(b.limit());
										MyUtils.PostExceptionToCloud(e);
										break;
								}
						} else {
						((Buffer) b).position(b.position() + available);
						break;
						}
				}
	}
	
}
