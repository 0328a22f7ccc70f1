package com.example.paicam.ptp.commands;

import com.example.paicam.ptp.PtpCamera;

import java.nio.ByteBuffer;

/** An operation whose data, if any, is not needed: only its response code counts. */
public class SimpleCommand extends Command {
    private final int code;
    private final int[] params;

    public SimpleCommand(PtpCamera camera, int code, int... params) {
        super(camera);
        this.code = code;
        this.params = params;
    }

    @Override
    public void encodeCommand(ByteBuffer b) {
        encodeCommand(b, code, params);
    }
}
