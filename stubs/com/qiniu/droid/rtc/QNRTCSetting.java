/*
 * Stand-in for the RTC SDK (not served here), part of one in-process replacement for its server,
 * camera, microphone and renderer: see QNRTCEngine.
 */
package com.qiniu.droid.rtc;

/** What an engine is made with; the engine reads the fields it acts on. */
public class QNRTCSetting {

    public enum CAMERA_FACING_ID {
        FRONT, BACK
    }

    private boolean hwCodecEnabled = true;
    CAMERA_FACING_ID cameraId = CAMERA_FACING_ID.FRONT;
    private boolean maintainResolution;
    private boolean externalAudioInputEnabled;
    boolean defaultAudioRouteToSpeakerphone = true;
    int videoBitrate = 600 * 1000;
    int audioBitrate = 64 * 1000;

    public void setHWCodecEnabled(boolean enabled) {
        hwCodecEnabled = enabled;
    }

    public void setCameraID(CAMERA_FACING_ID id) {
        cameraId = id;
    }

    public void setMaintainResolution(boolean maintain) {
        maintainResolution = maintain;
    }

    public void setExternalAudioInputEnabled(boolean enabled) {
        externalAudioInputEnabled = enabled;
    }

    public void setDefaultAudioRouteToSpeakerphone(boolean speakerphone) {
        defaultAudioRouteToSpeakerphone = speakerphone;
    }

    public void setVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
    }

    public void setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
    }

    @Override
    public String toString() {
        return "hwCodec=" + hwCodecEnabled + ", camera=" + cameraId + ", maintainResolution=" + maintainResolution
                + ", externalAudioInput=" + externalAudioInputEnabled
                + ", defaultAudioRouteToSpeakerphone=" + defaultAudioRouteToSpeakerphone
                + ", videoBitrate=" + videoBitrate + ", audioBitrate=" + audioBitrate;
    }
}
