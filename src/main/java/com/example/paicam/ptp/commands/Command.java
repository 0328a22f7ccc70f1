package com.example.paicam.ptp.commands;

import com.example.paicam.ptp.PtpAction;
import com.example.paicam.ptp.PtpCamera;

import java.nio.ByteBuffer;

/**
 * A PTP operation: its command container, the data it decodes and the response code it gets.
 * Containers: length u32, type u16 (1 command, 2 data, 3 response), code u16, transaction id u32,
 * then up to five u32 parameters.
 */
public abstract class Command implements PtpAction {
    protected final PtpCamera camera;
    protected int responseCode;

    protected Command(PtpCamera camera) {
        this.camera = camera;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
    }

    @Override
    public void reset() {
        responseCode = 0;
    }

    public abstract void encodeCommand(ByteBuffer b);

    protected void encodeCommand(ByteBuffer b, int code, int... params) {
        b.putInt(12 + 4 * params.length);
        b.putShort((short) 1);
        b.putShort((short) code);
        b.putInt(camera.nextTransactionId());
        for (int p : params) b.putInt(p);
    }

    /** b stands after the data container's header; its limit is the container's end. */
    public void decodeData(ByteBuffer b, int length) {
    }

    public void decodeResponse(ByteBuffer b) {
        responseCode = b.getShort(6) & 0xFFFF;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
