/*
 * Stand-in for the RTC SDK (not served here), part of one in-process replacement for its server,
 * camera, microphone and renderer: see QNRTCEngine.
 */
package com.qiniu.droid.rtc;

public class QNBeautySetting {
    private final float beautyLevel;
    private final float whiten;
    private final float redden;
    private boolean enable;

    public QNBeautySetting(float beautyLevel, float whiten, float redden) {
        this.beautyLevel = beautyLevel;
        this.whiten = whiten;
        this.redden = redden;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "enable=" + enable + ", beautyLevel=" + beautyLevel + ", whiten=" + whiten + ", redden=" + redden;
    }
}
