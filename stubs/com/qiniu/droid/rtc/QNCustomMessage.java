/*
 * Stand-in for the RTC SDK (not served here), part of one in-process replacement for its server,
 * camera, microphone and renderer: see QNRTCEngine.
 */
package com.qiniu.droid.rtc;

/** A message one user sends the room; the stand-in sends none. */
public class QNCustomMessage {
}
