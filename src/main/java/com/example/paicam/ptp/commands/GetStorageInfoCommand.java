package com.example.paicam.ptp.commands;

import com.example.paicam.ptp.PtpCamera;
import com.example.paicam.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;

/** GetStorageInfo (0x1005): keeps the storage description. */
public class GetStorageInfoCommand extends SimpleCommand {
    private String description = "";

    public GetStorageInfoCommand(PtpCamera camera, int storageId) {
        super(camera, 0x1005, storageId);
    }

    @Override
    public void decodeData(ByteBuffer b, int length) {
        // StorageType, FilesystemType, AccessCapability (u16 each), MaxCapacity, FreeSpaceInBytes
        // (u64 each), FreeSpaceInImages (u32)
        b.position(b.position() + 26);
        description = ObjectInfo.readString(b);
    }

    public String getDescription() {
        return description;
    }
}
