package com.example.paicam.ptp.model;

import java.nio.ByteBuffer;

/**
 * A descriptor from Sony's all-properties dataset (0x9209): code, data type, get/set, Sony's
 * is-enabled byte, factory default, current value, form flag and form (range: min, max, step;
 * enumeration: enumLists lists, each a u16 count and its values).
 */
public class SonyDevicePropDesc extends DevicePropDesc {

    /**
     * @param b         read from its position on; left after the descriptor
     * @param offset    bytes to skip before the descriptor
     * @param enumLists how many value lists an enumeration form carries
     */
    public SonyDevicePropDesc(ByteBuffer b, int offset, int enumLists) {
        b.position(b.position() + offset);
        code = b.getShort() & 0xFFFF;
        int type = b.getShort() & 0xFFFF;
        b.get();    // get/set
        b.get();    // is enabled
        readValue(b, type);    // factory default
        currentValue = readValue(b, type);
        int form = b.get();
        if (form == 1) {
            for (int i = 0; i < 3; i++) readValue(b, type);
        } else if (form == 2) {
            for (int list = 0; list < enumLists; list++) {
                int count = b.getShort() & 0xFFFF;
                for (int i = 0; i < count; i++) readValue(b, type);
            }
        }
    }

    private static Object readValue(ByteBuffer b, int type) {
        switch (type) {
            case 1: return (int) b.get();
            case 2: return b.get() & 0xFF;
            case 3: return (int) b.getShort();
            case 4: return b.getShort() & 0xFFFF;
            case 5:
            case 6: return b.getInt();
            case 7:
            case 8: return b.getLong();
            case 0xFFFF: return ObjectInfo.readString(b);
            default:
                if (type < 0x4001 || type > 0x4008) throw new IllegalArgumentException("data type " + type);
                int count = b.getInt();
                b.position(b.position() + count * (1 << ((type - 0x4001) / 2)));
                return null;
        }
    }
}
