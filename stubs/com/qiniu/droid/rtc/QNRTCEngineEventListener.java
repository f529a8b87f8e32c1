/*
 * Stand-in for the RTC SDK (not served here), part of one in-process replacement for its server,
 * camera, microphone and renderer: see QNRTCEngine.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.List;

public interface QNRTCEngineEventListener {
    void onRoomStateChanged(QNRoomState state);

    void onRemoteUserJoined(String remoteUserId, String userData);

    void onRemoteUserLeft(String remoteUserId);

    void onMessageReceived(QNCustomMessage customMessage);

    void onLocalPublished(List<QNTrackInfo> localTrackInfoList);

    void onRemotePublished(String userId, List<QNTrackInfo> remoteTrackInfos);

    void onRemoteUnpublished(String userId, List<QNTrackInfo> remoteTrackInfos);

    void onRemoteUserMuted(String remoteUserId, List<QNTrackInfo> remoteTrackInfos);

    void onSubscribed(String remoteUserId, List<QNTrackInfo> remoteTrackInfos);

    void onKickedOut(String userId);

    void onStatisticsUpdated(QNStatisticsReport report);

    void onAudioRouteChanged(QNAudioDevice device);

    void onCreateMergeJobSuccess(String mergeJobId);

    void onError(int errorCode, String errorMessage);
}
