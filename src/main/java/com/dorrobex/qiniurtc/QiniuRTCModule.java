/*
 * Bridges script calls to a Qiniu RTC engine: each public jsmethod_ method reads its arguments
 * from a UZModuleContext, acts on the engine and answers through success or error with a JSON
 * object whose status field is true or false. initRTC builds the engine from a QNRTCSetting
 * through QiniuRTCHelper.createEngine, and the engine-bound methods fetch it with
 * QiniuRTCHelper.getEngine() and reply "initialization failed" when that is null.
 * initCallRemoteView creates the two surface views held in fields, places them in the window and
 * starts capture. joinRoom then registers a room callback that publishes once CONNECTED and shows
 * or hides the remote view as remote tracks come and go. Publishing reads the remoteView field at
 * connect time, so initCallRemoteView has to run before the room connects for publish() to be used
 * instead of publishAudio(); removeCallRemoteView detaches the views and leaves the room.
 */
package com.dorrobex.qiniurtc;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the two preview views between calls; no engine is stored in a field, so every call
 * looks the engine up in QiniuRTCHelper again.
 */
public class QiniuRTCModule extends UZModule {
    /**
     * Surface that shows the local camera preview: created by initCallRemoteView, handed to
     * setCapturePreviewWindow, and detached and nulled by removeCallRemoteView.
     */
    private QNSurfaceView localView;
    /**
     * Surface for the remote user's video. Besides display, its null state decides in joinRoom
     * whether publish or publishAudio runs and whether subscribed video tracks get rendered at
     * all.
     */
    private QNSurfaceView remoteView;

    public QiniuRTCModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Reads each option with a default, copies them into a QNRTCSetting and asks
     * QiniuRTCHelper.createEngine for an engine; a null engine is reported as an error, otherwise
     * status true is sent. The engine-bound methods below fail until this has succeeded, because
     * each checks getEngine() for null.
     */
    public void jsmethod_initRTC(UZModuleContext moduleContext) {
        boolean isHwCodec = moduleContext.optBoolean("isHwCodec", true);
        boolean isFront = moduleContext.optBoolean("isFront", true);
        boolean isMaintainRes = moduleContext.optBoolean("isMaintainRes", false);
        boolean isExternalAudioInputEnabled = moduleContext.optBoolean("isExternalAudioInputEnabled", false);
        // The script key is defaultAudioRouteToSpeakerphone, without the is prefix that the four
        // boolean keys above use, so callers must pass exactly that name.
        boolean isDefaultAudioRouteToSpeakerphone = moduleContext.optBoolean("defaultAudioRouteToSpeakerphone", true);
        // Bitrates are taken as plain ints; the defaults work out to 600000 for video and 64000
        // for audio.
        int videoBitrate = moduleContext.optInt("videoBitrate", 600 * 1000);
        int audioBitrate = moduleContext.optInt("audioBitrate", 64 * 1000);
        QNRTCSetting setting = new QNRTCSetting();
        setting.setHWCodecEnabled(isHwCodec); // 设置是否使用硬件编解码, `true` 为使用硬件编解码
        // Only an explicit isFront false selects the back camera; a missing key keeps the front
        // one.
        if (isFront){
            setting.setCameraID(QNRTCSetting.CAMERA_FACING_ID.FRONT); // 设置摄像头
        } else {
            setting.setCameraID(QNRTCSetting.CAMERA_FACING_ID.BACK); // 设置摄像头
        }
        setting.setMaintainResolution(isMaintainRes); // 设置是否保持分辨率, `true` 为保持分辨率
        // 设置是否使用外部音频数据输入，true为使用外部音频数据输入。
        setting.setExternalAudioInputEnabled(isExternalAudioInputEnabled);
        // 设置是否将系统默认播音设备设置为扬声器。
        setting.setDefaultAudioRouteToSpeakerphone(isDefaultAudioRouteToSpeakerphone);
        setting.setVideoBitrate(videoBitrate); // 设置视频码率
        setting.setAudioBitrate(audioBitrate); // 设置音频码率
        QNRTCEngine engine = QiniuRTCHelper.createEngine(context(), setting);  // 创建 QNRTCEngine 对象实例，并设定 QNRTCSetting
        // A null engine means creation failed; the caller gets status false plus an err object
        // carrying the message.
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Calls QiniuRTCHelper.destroy() and reports success unconditionally; the view fields are left
     * as they are, so removeCallRemoteView is the call that detaches and clears them.
     */
    public void jsmethod_destroyRTC(UZModuleContext moduleContext){
        QiniuRTCHelper.destroy();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Stores this context in QiniuRTCHelper instead of answering it; no success or error is sent
     * by this method.
     */
    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        QiniuRTCHelper.setAddEventListenerContext(moduleContext);
    }

    /**
     * Clears the stored context by passing null; like addEventListener it sends no reply of its
     * own.
     */
    public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
        QiniuRTCHelper.setAddEventListenerContext(null);
    }


    /**
     * Requires an engine, then replaces any earlier pair of views with new ones sized from
     * localRect and remoteRect, inserts both into the window and binds the local one as capture
     * preview before starting capture. Example: remoteRect {x: 10} gives a 60 by 100 remote view
     * at left margin 10 and top margin 0, while a missing localRect leaves the local view wrapping
     * its content at 0,0.
     */
    public void jsmethod_initCallRemoteView(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        JSONObject localRect = moduleContext.optJSONObject("localRect");
        JSONObject remoteRect = moduleContext.optJSONObject("remoteRect");
        // fixedOn and fixed are passed unchanged to insertViewToCurWindow for both views, so the
        // two views always share the same placement mode.
        String fixedOn = moduleContext.optString("fixedOn");
        boolean fixed = moduleContext.optBoolean("fixed", true);
        // The local view wraps its content by default. The remote defaults are 60 by 100.
        int localX = 0; int localY = 0;
        int localW = RelativeLayout.LayoutParams.WRAP_CONTENT; int localH = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int remoteX = 0; int remoteY = 0; int remoteW = 60; int remoteH = 100;
        if (localRect != null){
            localX = localRect.optInt("x", 0);
            localY = localRect.optInt("y", 0);
            localW = localRect.optInt("w", RelativeLayout.LayoutParams.WRAP_CONTENT);
            localH = localRect.optInt("h", RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        if (remoteRect != null){
            remoteX = remoteRect.optInt("x", 0);
            remoteY = remoteRect.optInt("y", 0);
            remoteW = remoteRect.optInt("w", 60);
            remoteH = remoteRect.optInt("h", 100);
        }
        // Old views are removed first so that calling this twice does not leave stale surfaces
        // stacked in the window; the fields are then overwritten with the new views.
        if (localView != null){
            removeViewFromCurWindow(localView);
        }
        if (remoteView != null){
            removeViewFromCurWindow(remoteView);
        }
        localView = new QNSurfaceView(context());
        // Returning true consumes every touch on the surface, so taps on the video do not reach
        // views underneath it.
        localView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        remoteView = new QNSurfaceView(context());
        remoteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // setZOrderOnTop puts the remote surface above the window, letting the smaller remote view
        // draw over the local preview; it starts hidden until joinRoom's callbacks see remote
        // tracks.
        remoteView.setZOrderOnTop(true);
        remoteView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams localParams = new RelativeLayout.LayoutParams(localW, localH);
        localParams.leftMargin = localX;
        localParams.topMargin = localY;
        insertViewToCurWindow(localView, localParams, fixedOn, fixed);
        RelativeLayout.LayoutParams remoteParams = new RelativeLayout.LayoutParams(remoteW, remoteH);
        remoteParams.leftMargin = remoteX;
        remoteParams.topMargin = remoteY;
        insertViewToCurWindow(remoteView, remoteParams, fixedOn, fixed);
        engine.setCapturePreviewWindow(localView);
        // Capture starts here rather than in joinRoom, so the local preview runs before any room
        // is joined.
        engine.startCapture();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Works even without an engine: views are detached and nulled first, then, if an engine
     * exists, the room is left and capture stopped; it always replies with status true. With
     * remoteView now null, a later connect through joinRoom publishes audio only.
     */
    public void jsmethod_removeCallRemoteView(final UZModuleContext moduleContext){
        if (localView != null){
            removeViewFromCurWindow(localView);
            localView = null;
        }
        if (remoteView != null){
            removeViewFromCurWindow(remoteView);
            remoteView = null;
        }
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine != null){
            engine.leaveRoom();
            engine.stopCapture();
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * The reply is deferred: this method returns at once, and the success or error is sent later
     * from the switch callback, with the engine's error message passed through as msg.
     */
    public void jsmethod_switchCamera(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        engine.switchCamera(new QNCameraSwitchResultCallback() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                moduleContext.success(ret, true);
            }
            @Override
            public void onCameraSwitchError(String errorMessage) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "msg", errorMessage);
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * Replies status true straight after turnLightOn; no result from the engine is checked.
     */
    public void jsmethod_turnLightOn(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        engine.turnLightOn();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }
    /**
     * Mirrors turnLightOn: status true is sent right after turnLightOff, with no engine result
     * checked.
     */
    public void jsmethod_turnLightOff(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        engine.turnLightOff();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * enabled defaults to false, so a call without the argument passes false to muteLocalAudio.
     */
    public void jsmethod_muteLocalAudio(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        boolean enabled = moduleContext.optBoolean("enabled", false);
        engine.muteLocalAudio(enabled);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Same default as muteLocalAudio: a bare call passes false to muteLocalVideo.
     */
    public void jsmethod_muteLocalVideo(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        boolean enabled = moduleContext.optBoolean("enabled", false);
        engine.muteLocalVideo(enabled);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Unlike the two local mute methods, enabled defaults to true here, so a bare call passes true
     * to muteRemoteAudio.
     */
    public void jsmethod_muteRemoteAudio(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        boolean enabled = moduleContext.optBoolean("enabled", true);
        engine.muteRemoteAudio(enabled);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Validates the engine and roomToken, installs a room callback and then asks QiniuRTCHelper to
     * join; the success reply comes later from the callback, not from this method. The callback is
     * registered before joinRoom so that state changes raised by the join find it already in
     * place.
     */
    public void jsmethod_joinRoom(final UZModuleContext moduleContext){
        final QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        // A missing or empty roomToken is rejected by TextUtils.isEmpty before any callback is
        // registered.
        String roomToken = moduleContext.optString("roomToken");
        if (TextUtils.isEmpty(roomToken)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "roomToken is null");
            moduleContext.error(ret, err, true);
            return;
        }
        // The anonymous callback captures this moduleContext and the final engine, so each state
        // change after this join is answered on the context of this call.
        QiniuRTCHelper.setRoomCallback(new QiniuRTCHelper.RoomCallback() {
            @Override
            public void onRoomStateChanged(QNRoomState state) {
                // 房间状态回调
                if (state == QNRoomState.CONNECTED){
                    // The user count is checked before anything is published, so an over-full room
                    // gets an error and nothing is sent.
                    if (engine.getUserList().size() > 2){
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret, "status", false);
                        setJSONObject(err, "msg", "房间用户人数超过2个");
                        moduleContext.error(ret, err, true);
                        return;
                    }
                    // remoteView is read when the room connects, not when joinRoom was called: if
                    // initCallRemoteView has run by then, publish() is used, otherwise only
                    // publishAudio().
                    if (remoteView != null){
                        engine.publish();
                    } else {
                        engine.publishAudio();
                    }
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    // stateCode is the enum ordinal and stateName its constant name, so the
                    // numbers follow the declaration order of QNRoomState.
                    setJSONObject(ret, "stateCode", state.ordinal());
                    setJSONObject(ret, "stateName", state.name());
                    moduleContext.success(ret, true);
                } else {
                    // States other than CONNECTED are reported with status true and false as the
                    // second argument to success, whereas every other success and error call in
                    // this class passes true.
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "stateCode", state.ordinal());
                    setJSONObject(ret, "stateName", state.name());
                    moduleContext.success(ret, false);
                }
            }
            @Override
            public void onSubscribed(String remoteUserId, List<QNTrackInfo> remoteTrackInfos) {
                // 已订阅远端用户的 Track，渲染其中的视频 Track
                if (remoteView != null){
                    // Only VIDEO tracks are bound, each to the single remoteView, which is then
                    // made visible; audio tracks are not touched here, and nothing is rendered
                    // when remoteView is null.
                    for (QNTrackInfo info : remoteTrackInfos) {
                        if (info.getTrackKind().equals(QNTrackKind.VIDEO)){
                            engine.setRenderWindow(info, remoteView);
                            remoteView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            @Override
            public void onRemoteUnpublished(String userId, List<QNTrackInfo> remoteTrackInfos) {
                // 远端用户取消发布 Track
                if (remoteView != null){
                    // Any unpublish hides the remote view, whatever tracks the list holds.
                    remoteView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onRemotePublished(String userId, List<QNTrackInfo> remoteTrackInfos) {
                // 远端用户发布 Track
                if (remoteView != null){
                    // Any publish makes the view visible again, even before a video track has been
                    // subscribed and bound.
                    remoteView.setVisibility(View.VISIBLE);
                }
            }
        });
        QiniuRTCHelper.joinRoom(roomToken);
    }

    /**
     * Leaves the room but keeps the views and capture running, unlike removeCallRemoteView, which
     * also stops capture and detaches the views.
     */
    public void jsmethod_leaveRoom(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        engine.leaveRoom();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    public void jsmethod_setBeautySetting(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        boolean enable = moduleContext.optBoolean("enable", true);
        // optDouble results are boxed into Double and narrowed with floatValue; with no arguments
        // the setting is built from 0.5f for all three levels and is enabled.
        Double beautyLevel  = moduleContext.optDouble("beautyLevel", 0.5);
        Double whiten  = moduleContext.optDouble("whiten", 0.5);
        Double redden  = moduleContext.optDouble("redden", 0.5);
        QNBeautySetting setting = new QNBeautySetting(beautyLevel.floatValue(),whiten.floatValue(),redden.floatValue());
        setting.setEnable(enable);
        engine.setBeauty(setting);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }


    /*
     * 合流转推
     * 设置合流布局
     */
    public void jsmethod_setMergeStreamLayouts(final UZModuleContext moduleContext){
        // Turns each tracks entry into a QNMergeTrackOption and sends the list to
        // setMergeStreamLayouts; a missing or empty array is an error. Entries with an empty
        // trackId are skipped, and width and height default to 50. Example: [{trackId: "a", x: 5},
        // {x: 9}] yields one option for a at x 5, y 0, z 0, 50 by 50, and drops the second entry.
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        JSONArray tracks = moduleContext.optJSONArray("tracks");
        if (tracks == null || tracks.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "tracks is null");
            moduleContext.error(ret, err, true);
            return;
        }
        List<QNMergeTrackOption> options = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++){
            JSONObject obj = tracks.optJSONObject(i);
            String trackId = obj.optString("trackId");
            if (!TextUtils.isEmpty(trackId)){
                int x = obj.optInt("x", 0);
                int y = obj.optInt("y", 0);
                int z = obj.optInt("z", 0);
                int width = obj.optInt("width", 50);
                int height = obj.optInt("height", 50);
                QNMergeTrackOption option = new QNMergeTrackOption();
                option.setTrackId(trackId);
                option.setX(x);
                option.setY(y);
                option.setZ(z);
                option.setWidth(width);
                option.setHeight(height);
                options.add(option);
            }
        }
        // The reply does not wait on the engine: null goes in as the second argument and status
        // true is sent straight after. An array whose entries all lack trackId passes the length
        // check and sends an empty list.
        engine.setMergeStreamLayouts(options, null);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /*
     * 合流转推
     * 删除合流布局
     */
    public void jsmethod_removeMergeStreamLayouts(final UZModuleContext moduleContext){
        // Builds options the same way as setMergeStreamLayouts, except that width and height use
        // optInt without a default, which org.json turns into 0 when the key is missing; x, y and
        // z still default to 0.
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        JSONArray tracks = moduleContext.optJSONArray("tracks");
        if (tracks == null || tracks.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "tracks is null");
            moduleContext.error(ret, err, true);
            return;
        }
        List<QNMergeTrackOption> options = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++){
            JSONObject obj = tracks.optJSONObject(i);
            String trackId = obj.optString("trackId");
            if (!TextUtils.isEmpty(trackId)){
                int x = obj.optInt("x", 0);
                int y = obj.optInt("y", 0);
                int z = obj.optInt("z", 0);
                int width = obj.optInt("width");
                int height = obj.optInt("height");
                QNMergeTrackOption option = new QNMergeTrackOption();
                option.setTrackId(trackId);
                option.setX(x);
                option.setY(y);
                option.setZ(z);
                option.setWidth(width);
                option.setHeight(height);
                options.add(option);
            }
        }
        // Only entries with a non-empty trackId reach removeMergeStreamLayouts; null is passed as
        // the second argument and success is sent immediately.
        engine.removeMergeStreamLayouts(options, null);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /*
     * 合流转推
     * 停止合流转推
     */
    public void jsmethod_stopMergeStream(final UZModuleContext moduleContext){
        QNRTCEngine engine = QiniuRTCHelper.getEngine();
        if (engine == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "initialization failed");
            moduleContext.error(ret, err, true);
            return;
        }
        // Stops the merge with a null argument and replies at once; unlike the layout methods, no
        // tracks array is read.
        engine.stopMergeStream(null);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }


    /**
     * Writes value under name, skipping a null or empty name; any exception from put, such as
     * org.json rejecting a non-finite number, is swallowed, so that key is simply absent from the
     * reply.
     */
    public void setJSONObject(JSONObject jsonObject, String name, Object value){
        try {
            if (!TextUtils.isEmpty(name)){
                jsonObject.put(name, value);
            }
        } catch (Exception e){}
    }



}
