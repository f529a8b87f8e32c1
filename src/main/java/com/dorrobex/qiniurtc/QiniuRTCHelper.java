/*
 * Holds one process-wide RTC engine for the module and turns its events into JSON for a
 * script-side listener. Every static method acts on a single eagerly built instance, whose
 * constructor also starts the background looper thread that postTask and removeTask use. Callers
 * create an engine with createEngine, then call joinRoom, and may register a UZModuleContext and a
 * RoomCallback. QNRTCEngineCallback, installed on each new engine, reads those fields whenever an
 * event arrives, so listeners set after creation still get later events. When an engine exists,
 * destroy tears it down and drops the RoomCallback; the listener context stays set.
 */
package com.dorrobex.qiniurtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QiniuRTCHelper {

    /**
     * Created when the class is first used, so the background thread starts at that moment. Every
     * static accessor reads and writes this instance's fields.
     */
    private static QiniuRTCHelper sInstance = new QiniuRTCHelper();

    /**
     * Null before the first createEngine, after a failed creation and after destroy. joinRoom,
     * onLocalPublished and onError use it directly, so they need an engine to be present.
     */
    private QNRTCEngine mEngine;

    private QNRTCSetting mSetting;

    /**
     * Set only by joinRoom and not cleared by destroy, so a later 10004 rejoin uses the most
     * recent token passed in.
     */
    private String mRoomToken;

    /**
     * Optional native-side listener that gets a subset of engine events: room state, remote
     * publish and unpublish, and subscription. destroy clears it only when an engine was present.
     */
    private RoomCallback roomCallback;

    /**
     * Script-side listener. Each event reaches it as a JSON object whose evenType key names the
     * handler that produced it. Nothing in this class clears it.
     */
    private UZModuleContext addEventListenerContext;

    /**
     * Looper thread started once in the constructor and not quit anywhere here. postTask and
     * removeTask queue work on it.
     */
    private HandlerThread backgroundThread = new HandlerThread("qiniurtc_background");
    private Handler backgroundHandler;

    private QiniuRTCHelper() {
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Runs the task later on the background thread, in posting order with other tasks there. The
     * caller's thread does not wait for it.
     */
    public static void postTask(Runnable task) {
        sInstance.backgroundHandler.post(task);
    }

    /**
     * Removes only pending posts of this same Runnable instance. A task that is already running is
     * not interrupted.
     */
    public static void removeTask(Runnable task) {
        sInstance.backgroundHandler.removeCallbacks(task);
    }

    /**
     * Any previous engine is torn down first (leave room, stop capture, destroy), so at most one
     * engine is held. The setting is stored even if creation fails. If QNRTCEngine.createEngine
     * throws, this returns null and getEngine() also returns null until the next successful call.
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting) {
        if (sInstance.mEngine != null) {
            sInstance.mEngine.leaveRoom();
            sInstance.mEngine.stopCapture();
            sInstance.mEngine.destroy();
            sInstance.mEngine = null;
        }
        sInstance.mSetting = setting;
        try {
            sInstance.mEngine = QNRTCEngine.createEngine(context, setting);
            // Each new engine gets its own QNRTCEngineCallback. All such callbacks read the shared
            // static fields, so events go to whatever listeners are set at that moment.
            sInstance.mEngine.setEventListener(new QNRTCEngineCallback());
        } catch (Exception e) {
            sInstance.mEngine = null;
        }
        return sInstance.mEngine;
    }

    /**
     * The token is kept so the 10004 error path can rejoin with it. This requires an engine from
     * createEngine(); with none, the call throws NullPointerException.
     */
    public static void joinRoom(String roomToken) {
        sInstance.mRoomToken = roomToken;
        sInstance.mEngine.joinRoom(roomToken);
    }

    /**
     * Returns null until a createEngine call succeeds, and again after destroy.
     */
    public static QNRTCEngine getEngine() {
        return sInstance.mEngine;
    }

    /**
     * Returns the setting from the last createEngine call, even if that creation failed. destroy
     * does not clear it.
     */
    public static QNRTCSetting getSetting() {
        return sInstance.mSetting;
    }

    public static void setAddEventListenerContext(UZModuleContext context) {
        sInstance.addEventListenerContext = context;
    }

    /**
     * With no engine this does nothing. The token, setting and listener context keep their values
     * either way.
     */
    public static void destroy() {
        if (sInstance.mEngine != null) {
            sInstance.mEngine.leaveRoom();
            sInstance.mEngine.stopCapture();
            sInstance.mEngine.destroy();
            sInstance.mEngine = null;
            sInstance.roomCallback = null;
        }
    }

    public static void setRoomCallback(RoomCallback roomCallback) {
        sInstance.roomCallback = roomCallback;
    }

    /**
     * Each handler builds a JSON object with evenType set to the handler's name and adds the
     * event's fields. It sends the object to the listener context if one is set, and some handlers
     * also call RoomCallback.
     */
    public static class QNRTCEngineCallback implements QNRTCEngineEventListener {

        @Override
        public void onRoomStateChanged(QNRoomState state) {
            JSONObject obj = new JSONObject();
            setJSONObject(obj, "evenType", "onRoomStateChanged");
            // The state is sent as its enum ordinal, so the script side maps numbers in
            // declaration order. RoomCallback gets the enum itself, after the listener has been
            // told.
            setJSONObject(obj, "state", state.ordinal());
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(obj, false);
            }
            if (sInstance.roomCallback != null) {
                sInstance.roomCallback.onRoomStateChanged(state);
            }
        }

        @Override
        public void onRemoteUserJoined(String remoteUserId, String userData) {
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onRemoteUserJoined");
            setJSONObject(jsonObject, "remoteUserId", remoteUserId);
            setJSONObject(jsonObject, "userData", userData);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onRemoteUserLeft(String remoteUserId) {
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onRemoteUserLeft");
            setJSONObject(jsonObject, "remoteUserId", remoteUserId);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        /**
         * Custom messages are not forwarded to either listener.
         */
        @Override
        public void onMessageReceived(QNCustomMessage customMessage) {

        }

        @Override
        public void onLocalPublished(List<QNTrackInfo> localTrackInfoList) {
            // Statistics are switched on here, once local tracks have been published.
            sInstance.mEngine.enableStatistics();
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onLocalPublished");
            JSONArray jsonArray = new JSONArray();
            for (QNTrackInfo info : localTrackInfoList) {
                JSONObject obj = new JSONObject();
                setJSONObject(obj, "tag", info.getTag());
                setJSONObject(obj, "trackId", info.getTrackId());
                // Here trackKind is the enum ordinal, while the remote handlers send its name. For
                // example, a kind declared first arrives as 0 here but as its name string in
                // onRemotePublished.
                setJSONObject(obj, "trackKind", info.getTrackKind().ordinal());
                setJSONObject(obj, "userId", info.getUserId());
                setJSONObject(obj, "isAudio", info.isAudio());
                setJSONObject(obj, "isMaster", info.isMaster());
                setJSONObject(obj, "isMuted", info.isMuted());
                setJSONObject(obj, "isVideo", info.isVideo());
                jsonArray.put(obj);
            }
            setJSONObject(jsonObject, "trackInfoList", jsonArray);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onRemotePublished(String userId, List<QNTrackInfo> remoteTrackInfos) {
            // RoomCallback runs before the JSON event is built, so native code sees the tracks
            // before the script does.
            if (sInstance.roomCallback != null) {
                sInstance.roomCallback.onRemotePublished(userId, remoteTrackInfos);
            }
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onRemotePublished");
            setJSONObject(jsonObject, "remoteUserId", userId);
            JSONArray jsonArray = new JSONArray();
            for (QNTrackInfo info : remoteTrackInfos) {
                JSONObject obj = new JSONObject();
                setJSONObject(obj, "tag", info.getTag());
                setJSONObject(obj, "trackId", info.getTrackId());
                // trackKind is sent as the enum name string.
                setJSONObject(obj, "trackKind", info.getTrackKind().name());
                setJSONObject(obj, "userId", info.getUserId());
                setJSONObject(obj, "isAudio", info.isAudio());
                setJSONObject(obj, "isMaster", info.isMaster());
                setJSONObject(obj, "isMuted", info.isMuted());
                setJSONObject(obj, "isVideo", info.isVideo());
                jsonArray.put(obj);
            }
            setJSONObject(jsonObject, "trackInfoList", jsonArray);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onRemoteUnpublished(String userId, List<QNTrackInfo> remoteTrackInfos) {
            if (sInstance.roomCallback != null) {
                sInstance.roomCallback.onRemoteUnpublished(userId,remoteTrackInfos);
            }
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onRemoteUnpublished");
            setJSONObject(jsonObject, "remoteUserId", userId);
            JSONArray jsonArray = new JSONArray();
            for (QNTrackInfo info : remoteTrackInfos) {
                JSONObject obj = new JSONObject();
                setJSONObject(obj, "tag", info.getTag());
                setJSONObject(obj, "trackId", info.getTrackId());
                setJSONObject(obj, "trackKind", info.getTrackKind().name());
                setJSONObject(obj, "userId", info.getUserId());
                setJSONObject(obj, "isAudio", info.isAudio());
                setJSONObject(obj, "isMaster", info.isMaster());
                setJSONObject(obj, "isMuted", info.isMuted());
                setJSONObject(obj, "isVideo", info.isVideo());
                jsonArray.put(obj);
            }
            setJSONObject(jsonObject, "trackInfoList", jsonArray);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onRemoteUserMuted(String remoteUserId, List<QNTrackInfo> remoteTrackInfos) {
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onRemoteUserMuted");
            setJSONObject(jsonObject, "remoteUserId", remoteUserId);
            // Only audio tracks are reported, flattened into the top-level object. With several
            // audio tracks the last one's muted and trackId values remain. With no audio track
            // both keys are absent, and video tracks add nothing.
            for (QNTrackInfo info : remoteTrackInfos) {
                if (info.isAudio()) {
                    setJSONObject(jsonObject, "muted", info.isMuted());
                    setJSONObject(jsonObject, "trackId", info.getTrackId());
                }
            }
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onSubscribed(String remoteUserId, List<QNTrackInfo> remoteTrackInfos) {
            if (sInstance.roomCallback != null) {
                sInstance.roomCallback.onSubscribed(remoteUserId,remoteTrackInfos);
            }
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onSubscribed");
            setJSONObject(jsonObject, "remoteUserId", remoteUserId);
            JSONArray jsonArray = new JSONArray();
            for (QNTrackInfo info : remoteTrackInfos) {
                JSONObject obj = new JSONObject();
                setJSONObject(obj, "tag", info.getTag());
                setJSONObject(obj, "trackId", info.getTrackId());
                setJSONObject(obj, "trackKind", info.getTrackKind().name());
                setJSONObject(obj, "userId", info.getUserId());
                setJSONObject(obj, "isAudio", info.isAudio());
                setJSONObject(obj, "isMaster", info.isMaster());
                setJSONObject(obj, "isMuted", info.isMuted());
                setJSONObject(obj, "isVideo", info.isVideo());
                jsonArray.put(obj);
            }
            setJSONObject(jsonObject, "trackInfoList", jsonArray);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onKickedOut(String userId) {
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onKickedOut");
            setJSONObject(jsonObject, "userId", userId);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onStatisticsUpdated(QNStatisticsReport qnStatisticsReport) {
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onStatisticsUpdated");
            // The report is sent as its toString() text rather than as structured JSON, so its
            // format follows the SDK's string form.
            setJSONObject(jsonObject, "report", qnStatisticsReport.toString());
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onAudioRouteChanged(QNAudioDevice qnAudioDevice) {
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onAudioRouteChanged");
            // deviceType is the enum ordinal of the audio device.
            setJSONObject(jsonObject, "deviceType", qnAudioDevice.ordinal());
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onCreateMergeJobSuccess(String mergeJobID) {
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onCreateMergeJobSuccess");
            setJSONObject(jsonObject, "mergeJobId", mergeJobID);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // 20500: republish while still connected; 10004: rejoin with the stored token
            if (errorCode == 20500) {
                // In any other room state the publish is skipped. In every case the error is still
                // forwarded to the listener below.
                if (QNRoomState.CONNECTED.equals(sInstance.mEngine.getRoomState()) ||
                        QNRoomState.RECONNECTED.equals(sInstance.mEngine.getRoomState())) {
                    sInstance.mEngine.publish();
                }
            } else if (errorCode == 10004) {
                // Uses the token from the latest joinRoom call, not a value carried by the error.
                sInstance.mEngine.joinRoom(sInstance.mRoomToken);
            }
            // Recovery is requested first, so the script sees the error after any publish or
            // rejoin call has been made.
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "evenType", "onError");
            setJSONObject(jsonObject, "errorCode", errorCode);
            setJSONObject(jsonObject, "description", errorMessage);
            if (sInstance.addEventListenerContext != null) {
                sInstance.addEventListenerContext.success(jsonObject, false);
            }
        }

        /**
         * A failed put is printed and swallowed. That key is then missing, but the event is still
         * sent.
         */
        public void setJSONObject(JSONObject obj, String key, Object o) {
            try {
                obj.put(key, o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Native-side hook for the four events listed. Arguments are passed on exactly as the engine
     * delivered them. Depending on the handler, the hook runs before or after the JSON event.
     */
    public interface RoomCallback {
        void onRoomStateChanged(QNRoomState state);

        void onRemotePublished(String userId, List<QNTrackInfo> remoteTrackInfos);

        void onRemoteUnpublished(String userId, List<QNTrackInfo> remoteTrackInfos);

        void onSubscribed(String remoteUserId, List<QNTrackInfo> remoteTrackInfos);

    }
}
