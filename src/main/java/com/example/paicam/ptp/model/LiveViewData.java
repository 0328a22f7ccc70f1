package com.example.paicam.ptp.model;

/** One live-view frame; this app's cameras send none. */
public class LiveViewData {
}
