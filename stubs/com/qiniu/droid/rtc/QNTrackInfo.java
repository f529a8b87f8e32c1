/*
 * Stand-in for the RTC SDK (not served here), part of one in-process replacement for its server,
 * camera, microphone and renderer: see QNRTCEngine.
 */
package com.qiniu.droid.rtc;

/** One published track; the muted flag is the publisher's, shared by everyone in the room. */
public class QNTrackInfo {
    private final String trackId;
    private final QNTrackKind kind;
    private final String userId;
    private final String tag;
    private final boolean master;
    boolean muted;

    QNTrackInfo(String trackId, QNTrackKind kind, String userId, String tag, boolean master) {
        this.trackId = trackId;
        this.kind = kind;
        this.userId = userId;
        this.tag = tag;
        this.master = master;
    }

    public String getTrackId() {
        return trackId;
    }

    public QNTrackKind getTrackKind() {
        return kind;
    }

    public String getUserId() {
        return userId;
    }

    public String getTag() {
        return tag;
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isAudio() {
        return kind == QNTrackKind.AUDIO;
    }

    public boolean isVideo() {
        return kind == QNTrackKind.VIDEO;
    }

    @Override
    public String toString() {
        return muted ? trackId + "(muted)" : trackId;
    }
}
