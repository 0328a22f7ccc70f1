package com.example.paicam.ptp;

/** A unit of work that the camera's worker thread runs against the device. */
public interface PtpAction {
    void exec(PtpCamera.IO io);

    void reset();
}
