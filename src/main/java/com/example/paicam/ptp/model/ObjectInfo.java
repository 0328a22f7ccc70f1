package com.example.paicam.ptp.model;

import java.nio.ByteBuffer;

/** The ObjectInfo dataset (PTP 5.5.2): the thumbnail's format and the file name. */
public class ObjectInfo {
    public int thumbFormat;
    public String filename;

    public ObjectInfo(ByteBuffer b) {
        b.position(b.position() + 12);    // StorageID, ObjectFormat, ProtectionStatus, ObjectCompressedSize
        thumbFormat = b.getShort() & 0xFFFF;
        // ThumbCompressedSize, ThumbPixWidth/Height, ImagePixWidth/Height, ImageBitDepth,
        // ParentObject, AssociationType, AssociationDesc, SequenceNumber
        b.position(b.position() + 38);
        filename = readString(b);
    }

    /** A PTP string: a u8 count of UTF-16LE units including the terminating null, then the units. */
    public static String readString(ByteBuffer b) {
        int count = b.get() & 0xFF;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            char c = b.getChar();
            if (c != 0) sb.append(c);
        }
        return sb.toString();
    }
}
