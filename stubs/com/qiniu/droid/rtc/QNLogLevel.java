/*
 * Stand-in for the RTC SDK (not served here), part of one in-process replacement for its server,
 * camera, microphone and renderer: see QNRTCEngine.
 */
package com.qiniu.droid.rtc;

/** Lowest first: a line is logged when its level is at or above the one set. */
public enum QNLogLevel {
    INFO, ERROR
}
