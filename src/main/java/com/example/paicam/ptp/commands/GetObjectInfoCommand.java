/*
 * Sends GetObjectInfo for one handle and parses the data phase into an ObjectInfo; getObjectInfo
 * stays null if no data container arrives, which retrieveImageInfo checks.
 */
package com.example.paicam.ptp.commands;

import com.example.paicam.ptp.PtpCamera;
import com.example.paicam.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;

/** GetObjectInfo (0x1008) */
public class GetObjectInfoCommand extends SimpleCommand {
    private ObjectInfo objectInfo;

    public GetObjectInfoCommand(PtpCamera camera, int objectHandle) {
        super(camera, 0x1008, objectHandle);
    }

    @Override
    public void decodeData(ByteBuffer b, int length) {
        objectInfo = new ObjectInfo(b);
    }

    public ObjectInfo getObjectInfo() {
        return objectInfo;
    }
}
