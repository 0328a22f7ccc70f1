package com.example.paicam.ptp.commands;

import com.example.paicam.ptp.PtpCamera;

import java.nio.ByteBuffer;

/** GetStorageIDs (0x1004) or GetObjectHandles (0x1007): data is a u32 count and that many u32 ids. */
public class GetIdListCommand extends SimpleCommand {
    private int[] ids = new int[0];

    public GetIdListCommand(PtpCamera camera, int code, int... params) {
        super(camera, code, params);
    }

    @Override
    public void decodeData(ByteBuffer b, int length) {
        ids = new int[b.getInt()];
        for (int i = 0; i < ids.length; i++) ids[i] = b.getInt();
    }

    public int[] getIds() {
        return ids;
    }
}
