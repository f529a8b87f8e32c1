/*
 * Stand-in for the RTC SDK (not served here), part of one in-process replacement for its server,
 * camera, microphone and renderer: see QNRTCEngine.
 */
package com.qiniu.droid.rtc;

/** What one local track sends, at the bitrate the setting gives its kind. */
public class QNStatisticsReport {
    private final QNTrackInfo track;
    private final int bitrate;

    QNStatisticsReport(QNTrackInfo track, int bitrate) {
        this.track = track;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return "QNStatisticsReport{userId=" + track.getUserId() + ", trackId=" + track.getTrackId()
                + ", trackKind=" + track.getTrackKind() + ", bitrate=" + bitrate + "}";
    }
}
