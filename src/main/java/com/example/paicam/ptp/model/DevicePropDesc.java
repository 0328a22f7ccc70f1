package com.example.paicam.ptp.model;

/** A device property descriptor: its code and current value. */
public class DevicePropDesc {
    public int code;
    /** Integer for 8- to 32-bit types, Long for 64-bit, String for strings, null for arrays */
    public Object currentValue;
}
