/*
 * Stand-in for the RTC SDK's engine (the SDK is not served here). It replaces the SDK's server,
 * camera, microphone and renderer with one in-process room registry, so that two engines in one
 * process that join the same room see each other. Events go synchronously to the engine's
 * listener (none set: dropped), and every call and event is written to the SDK's log (QNRTCEnv).
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class QNRTCEngine {
    /** Sent with onError when a room token does not decode. */
    private static final int ERROR_INVALID_ROOM_TOKEN = 10001;

    /** Room name to the engines in it by user id, in joining order. */
    private static final Map<String, Map<String, QNRTCEngine>> ROOMS = new HashMap<>();

    private final QNRTCSetting setting;
    private QNRTCEngineEventListener listener;
    private QNRoomState state = QNRoomState.IDLE;
    private String roomName;
    private String userId;
    private final List<QNTrackInfo> publishedTracks = new ArrayList<>();
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean remoteAudioMuted;
    private QNSurfaceView previewWindow;
    private final Map<String, QNSurfaceView> renderWindows = new HashMap<>();
    private boolean capturing;
    private boolean frontCamera;
    private boolean lightOn;
    private QNBeautySetting beauty;
    private final Map<String, QNMergeTrackOption> mergeLayouts = new LinkedHashMap<>();

    private QNRTCEngine(QNRTCSetting setting) {
        this.setting = setting;
        this.frontCamera = setting.cameraId == QNRTCSetting.CAMERA_FACING_ID.FRONT;
    }

    /** Throws unless QNRTCEnv.init was called for this context's application. */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting) {
        if (!QNRTCEnv.isInitializedFor(context)) {
            QNRTCEnv.log(QNLogLevel.ERROR, "createEngine: QNRTCEnv.init was not called for this application");
            throw new IllegalStateException("QNRTCEnv.init was not called for this application");
        }
        QNRTCEnv.log(QNLogLevel.INFO, "createEngine " + setting);
        return new QNRTCEngine(setting);
    }

    public void setEventListener(QNRTCEngineEventListener listener) {
        this.listener = listener;
    }

    /**
     * The token is accessKey:sign:data, data being URL-safe base64 of JSON with roomName and
     * userId; the sign is not checked.
     */
    public void joinRoom(String roomToken) {
        log("joinRoom " + roomToken);
        String room;
        String user;
        try {
            String data = roomToken.split(":")[2];
            JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8));
            room = json.getString("roomName");
            user = json.getString("userId");
        } catch (RuntimeException | JSONException e) {
            QNRTCEnv.log(QNLogLevel.ERROR, name() + " joinRoom: room token does not decode: " + e);
            emit("onError " + ERROR_INVALID_ROOM_TOKEN, l -> l.onError(ERROR_INVALID_ROOM_TOKEN, "invalid room token"));
            return;
        }
        leaveRoom();
        roomName = room;
        userId = user;
        setState(QNRoomState.CONNECTING);
        ROOMS.computeIfAbsent(room, k -> new LinkedHashMap<>()).put(user, this);
        List<QNRTCEngine> others = othersInRoom();
        for (QNRTCEngine other : others) {
            other.emit("onRemoteUserJoined " + user, l -> l.onRemoteUserJoined(user, ""));
        }
        for (QNRTCEngine other : others) {
            emit("onRemoteUserJoined " + other.userId, l -> l.onRemoteUserJoined(other.userId, ""));
        }
        setState(QNRoomState.CONNECTED);
        for (QNRTCEngine other : others) {
            if (!other.publishedTracks.isEmpty()) {
                receiveTracks(other.userId, new ArrayList<>(other.publishedTracks));
            }
        }
        QNAudioDevice route = setting.defaultAudioRouteToSpeakerphone ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
        // The route here follows only the setting's speakerphone flag and is sent once per join,
        // whereas the SDK reports the route the device actually uses, such as a plugged-in
        // headset.
        emit("onAudioRouteChanged " + route, l -> l.onAudioRouteChanged(route));
    }

    /** The others get onRemoteUnpublished for this user's tracks and onRemoteUserLeft; not in a room, nothing. */
    public void leaveRoom() {
        if (roomName == null) {
            return;
        }
        log("leaveRoom " + roomName);
        List<QNRTCEngine> others = othersInRoom();
        Map<String, QNRTCEngine> members = ROOMS.get(roomName);
        members.remove(userId);
        if (members.isEmpty()) {
            ROOMS.remove(roomName);
        }
        List<QNTrackInfo> tracks = new ArrayList<>(publishedTracks);
        publishedTracks.clear();
        renderWindows.clear();
        String user = userId;
        for (QNRTCEngine other : others) {
            if (!tracks.isEmpty()) {
                other.emit("onRemoteUnpublished " + tracks, l -> l.onRemoteUnpublished(user, tracks));
            }
            other.emit("onRemoteUserLeft " + user, l -> l.onRemoteUserLeft(user));
        }
        roomName = null;
        setState(QNRoomState.IDLE);
    }

    public void destroy() {
        log("destroy");
        leaveRoom();
        stopCapture();
        listener = null;
    }

    public QNRoomState getRoomState() {
        return state;
    }

    /** The user ids in the room, the local user included. */
    public List<String> getUserList() {
        Map<String, QNRTCEngine> members = roomName == null ? null : ROOMS.get(roomName);
        return members == null ? new ArrayList<>() : new ArrayList<>(members.keySet());
    }

    /** Publishes an audio and a video track (ids USER-audio, USER-video); a kind already published is not published again. */
    public void publish() {
        log("publish");
        publishTracks(QNTrackKind.AUDIO, QNTrackKind.VIDEO);
    }

    public void publishAudio() {
        log("publishAudio");
        publishTracks(QNTrackKind.AUDIO);
    }

    private void publishTracks(QNTrackKind... kinds) {
        if (roomName == null) {
            return;
        }
        List<QNTrackInfo> tracks = new ArrayList<>();
        for (QNTrackKind kind : kinds) {
            if (localTracks(kind).isEmpty()) {
                boolean audio = kind == QNTrackKind.AUDIO;
                QNTrackInfo track = new QNTrackInfo(userId + (audio ? "-audio" : "-video"), kind, userId,
                        audio ? "microphone" : "camera", true);
                track.muted = audio ? audioMuted : videoMuted;
                tracks.add(track);
            }
        }
        if (tracks.isEmpty()) {
            return;
        }
        publishedTracks.addAll(tracks);
        emit("onLocalPublished " + tracks, l -> l.onLocalPublished(tracks));
        for (QNRTCEngine other : othersInRoom()) {
            other.receiveTracks(userId, tracks);
        }
    }

    /** The stand-in subscribes to every track that is published. */
    private void receiveTracks(String publisher, List<QNTrackInfo> tracks) {
        emit("onRemotePublished " + publisher + " " + tracks, l -> l.onRemotePublished(publisher, tracks));
        emit("onSubscribed " + publisher + " " + tracks, l -> l.onSubscribed(publisher, tracks));
    }

    /** One onStatisticsUpdated per local track, at the bitrate the setting gives its kind. */
    public void enableStatistics() {
        log("enableStatistics");
        for (QNTrackInfo track : new ArrayList<>(publishedTracks)) {
            // The reported bitrate is the setting's target for the track's kind and not a measured
            // rate as in the SDK, so a track at the default setting always reports 64000 for audio
            // or 600000 for video.
            QNStatisticsReport report = new QNStatisticsReport(track, track.isAudio() ? setting.audioBitrate : setting.videoBitrate);
            emit("onStatisticsUpdated " + report, l -> l.onStatisticsUpdated(report));
        }
    }

    public void muteLocalAudio(boolean muted) {
        log("muteLocalAudio " + muted);
        audioMuted = muted;
        muteTracks(QNTrackKind.AUDIO, muted);
    }

    public void muteLocalVideo(boolean muted) {
        log("muteLocalVideo " + muted);
        videoMuted = muted;
        muteTracks(QNTrackKind.VIDEO, muted);
    }

    private void muteTracks(QNTrackKind kind, boolean muted) {
        List<QNTrackInfo> tracks = localTracks(kind);
        if (tracks.isEmpty()) {
            return;
        }
        for (QNTrackInfo track : tracks) {
            track.muted = muted;
        }
        String user = userId;
        for (QNRTCEngine other : othersInRoom()) {
            other.emit("onRemoteUserMuted " + user + " " + tracks, l -> l.onRemoteUserMuted(user, tracks));
        }
    }

    /** Mutes what this engine plays of the others' audio. */
    public void muteRemoteAudio(boolean muted) {
        log("muteRemoteAudio " + muted);
        remoteAudioMuted = muted;
    }

    public void setCapturePreviewWindow(QNSurfaceView view) {
        log("setCapturePreviewWindow");
        previewWindow = view;
    }

    public void startCapture() {
        log("startCapture");
        capturing = true;
    }

    public void stopCapture() {
        log("stopCapture");
        capturing = false;
    }

    /** Flips front and back while capturing; before capture starts, the callback gets an error. */
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        log("switchCamera");
        if (!capturing) {
            QNRTCEnv.log(QNLogLevel.ERROR, name() + " switchCamera: capture has not started");
            callback.onCameraSwitchError("capture has not started");
            return;
        }
        frontCamera = !frontCamera;
        log("camera " + (frontCamera ? "FRONT" : "BACK"));
        callback.onCameraSwitchDone(frontCamera);
    }

    public void setRenderWindow(QNTrackInfo track, QNSurfaceView view) {
        log("setRenderWindow " + track);
        renderWindows.put(track.getTrackId(), view);
    }

    public void turnLightOn() {
        log("turnLightOn");
        lightOn = true;
    }

    public void turnLightOff() {
        log("turnLightOff");
        lightOn = false;
    }

    public void setBeauty(QNBeautySetting beautySetting) {
        log("setBeauty " + beautySetting);
        beauty = beautySetting;
    }

    /** Adds or replaces each track's place in the merged stream; onDone, when given, runs after. */
    public void setMergeStreamLayouts(List<QNMergeTrackOption> options, Runnable onDone) {
        for (QNMergeTrackOption option : options) {
            mergeLayouts.put(option.getTrackId(), option);
        }
        log("setMergeStreamLayouts " + options + ", merged stream now " + mergeLayouts.values());
        finish(onDone);
    }

    public void removeMergeStreamLayouts(List<QNMergeTrackOption> options, Runnable onDone) {
        for (QNMergeTrackOption option : options) {
            mergeLayouts.remove(option.getTrackId());
        }
        log("removeMergeStreamLayouts " + options + ", merged stream now " + mergeLayouts.values());
        finish(onDone);
    }

    public void stopMergeStream(Runnable onDone) {
        mergeLayouts.clear();
        log("stopMergeStream");
        finish(onDone);
    }

    private static void finish(Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    private List<QNTrackInfo> localTracks(QNTrackKind kind) {
        List<QNTrackInfo> tracks = new ArrayList<>();
        for (QNTrackInfo track : publishedTracks) {
            if (track.getTrackKind() == kind) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    private List<QNRTCEngine> othersInRoom() {
        List<QNRTCEngine> others = new ArrayList<>();
        if (roomName != null) {
            for (QNRTCEngine engine : ROOMS.get(roomName).values()) {
                if (engine != this) {
                    others.add(engine);
                }
            }
        }
        return others;
    }

    private void setState(QNRoomState newState) {
        state = newState;
        emit("onRoomStateChanged " + newState, l -> l.onRoomStateChanged(newState));
    }

    private void emit(String event, Consumer<QNRTCEngineEventListener> call) {
        QNRTCEnv.log(QNLogLevel.INFO, name() + " <- " + event);
        if (listener != null) {
            call.accept(listener);
        }
    }

    private void log(String call) {
        QNRTCEnv.log(QNLogLevel.INFO, name() + " " + call);
    }

    private String name() {
        return userId == null ? "engine" : userId;
    }
}
