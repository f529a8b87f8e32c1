/*
 * Calls each jsmethod_ entry point of QiniuRTCModule by reflection, passing a UZModuleContext
 * whose reply callback turns every reply into a string, and then checks those strings, the views
 * in the window, the QNRTC log lines and what a second QNRTCEngine in the same room sees. Each
 * test gets a new activity and window from setUp. Tests that need an engine run start first, which
 * runs the delegate's app-start hook before initRTC. tearDown resets QiniuRTCHelper's static
 * engine, room callback and listener context and destroys every peer, so that room members and
 * helper state from one test do not reach the next.
 */
package com.dorrobex.qiniurtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRoomState;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each job through QiniuRTCModule as the engine joins it. Replies are recorded as their JSON with
 * ' for ", "error MSG" for errors, and "kept " in front when the callback is kept for later
 * replies; what the RTC stand-in did is read from its log or from a second user in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class QiniuRTCModuleTest {
    /**
     * The reply of a call that succeeds and is then deleted, written with ' in place of ", so
     * {"status":true} is recorded as this string.
     */
    private static final String OK = "{'status':true}";

    private RelativeLayout window;
    private QiniuRTCModule module;
    /**
     * Every engine made by peer(), kept so that tearDown can destroy each one; destroy runs
     * leaveRoom, which takes the engine out of QNRTCEngine's static room map.
     */
    private final List<QNRTCEngine> peers = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        window = new RelativeLayout(activity);
        activity.setContentView(window);
        // The window is the activity's content, so the views the module inserts can be read back
        // as window's children in insertion order.
        module = new QiniuRTCModule(new UZWebView(activity, window));
    }

    @After
    public void tearDown() {
        // destroy alone leaves the room callback in place when there is no engine (see
        // destroyClearsTheRoomCallbackOnlyWhenThereIsAnEngine), so the callback and the listener
        // context are also cleared by hand.
        QiniuRTCHelper.destroy();
        QiniuRTCHelper.setRoomCallback(null);
        QiniuRTCHelper.setAddEventListenerContext(null);
        for (QNRTCEngine peer : peers) {
            peer.destroy();
        }
    }

    /**
     * The returned list keeps filling after this method returns when the module keeps the
     * callback, which is how event and later state replies are seen. Each reply is recorded as
     * "kept " when delete is false, then either "error " and the msg field or the JSON with "
     * turned to '. For example, ret {"status":true} with delete true gives "{'status':true}". The
     * params may use ' because org.json accepts single-quoted strings.
     */
    private List<String> call(String method, String params) throws Exception {
        List<String> replies = new ArrayList<>();
        UZModuleContext context = new UZModuleContext(new JSONObject(params), (ret, err, delete) ->
                replies.add((delete ? "" : "kept ") + (err == null ? ret.toString().replace('"', '\'') : "error " + err.optString("msg"))));
        // getMethod finds only a public method named jsmethod_ plus the name that takes one
        // UZModuleContext; an unknown name throws NoSuchMethodException, and an exception thrown
        // inside the method arrives wrapped in InvocationTargetException.
        QiniuRTCModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return replies;
    }

    /** The engine's app start, then the script's initRTC. */
    private List<String> start(String initParams) throws Exception {
        // Until this hook has run, initRTC replies "error initialization failed", as
        // appStartSetsUpTheEnvironmentThatInitRTCNeeds shows.
        new QiniuRTCDelegate().onApplicationCreate(RuntimeEnvironment.getApplication(), new AppInfo());
        return call("initRTC", initParams);
    }

    /**
     * Builds the accessKey:sign:data form that QNRTCEngine.joinRoom splits on ':'. Only the third
     * part, the URL-safe base64 JSON, is read, and the sign is never checked. Every user gets
     * roomName "room", so all joins in a test land in one room.
     */
    private static String token(String user) {
        String data = "{\"roomName\":\"room\",\"userId\":\"" + user + "\"}";
        return "ak:sign:" + Base64.getUrlEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> join(String user) throws Exception {
        return call("joinRoom", "{'roomToken':'" + token(user) + "'}");
    }

    /** Another user in the same room, straight from the RTC stand-in. */
    private QNRTCEngine peer(String user) {
        // createEngine throws unless QNRTCEnv was initialised for the application, so each test
        // calls start before peer. The peer gets no event listener, so its events are only written
        // to the log, and the tests read them there as lines such as "bob <- onSubscribed ...".
        QNRTCEngine peer = QNRTCEngine.createEngine(RuntimeEnvironment.getApplication(), new QNRTCSetting());
        peers.add(peer);
        peer.joinRoom(token(user));
        return peer;
    }

    /**
     * Each given line must be a substring of some message logged under the QNRTC tag. Order is not
     * checked, and lines from earlier in the same test count unless ShadowLog.clear was called.
     */
    private static void assertLogged(String... lines) {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QNRTC")) {
            log.add(item.msg);
        }
        for (String line : lines) {
            assertTrue(line + " not in " + log, log.stream().anyMatch(l -> l.contains(line)));
        }
    }

    /**
     * Gives, for example, "VISIBLE 5,6 100x200" for a visible view with margins 5 and 6 and size
     * 100 by 200. The cast assumes the view was added with RelativeLayout.LayoutParams.
     */
    private static String describe(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return (view.getVisibility() == View.VISIBLE ? "VISIBLE " : "GONE ") + params.leftMargin + "," + params.topMargin
                + " " + params.width + "x" + params.height;
    }

    @Test
    public void appStartSetsUpTheEnvironmentThatInitRTCNeeds() throws Exception {
        // Before the app-start hook there is no environment, so initRTC fails; after start the
        // same call succeeds.
        assertEquals(List.of("error initialization failed"), call("initRTC", "{}"));
        assertEquals(List.of(OK), start("{}"));
        assertTrue(new QiniuRTCDelegate().supportMulti());
        // The hook sends the SDK's log to qnrtc.log in the app's files dir, and createEngine's
        // INFO line is expected there.
        File logFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "qnrtc.log");
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("INFO createEngine"));
    }

    @Test
    public void initRTCMakesTheEngineWithTheCallsSettings() throws Exception {
        // Given values reach the setting (isFront false gives camera=BACK). The values that are
        // not given show the defaults: externalAudioInput false, speakerphone route true and
        // audioBitrate 64000.
        assertEquals(List.of(OK), start("{'isHwCodec':false,'isFront':false,'isMaintainRes':true,'videoBitrate':900000}"));
        assertLogged("createEngine hwCodec=false, camera=BACK, maintainResolution=true, externalAudioInput=false, "
                + "defaultAudioRouteToSpeakerphone=true, videoBitrate=900000, audioBitrate=64000");
    }

    @Test
    public void callsThatNeedAnEngineFailWithoutOne() throws Exception {
        for (String method : new String[] {"initCallRemoteView", "switchCamera", "turnLightOn", "turnLightOff",
                "muteLocalAudio", "muteLocalVideo", "muteRemoteAudio", "joinRoom", "leaveRoom", "setBeautySetting",
                "setMergeStreamLayouts", "removeMergeStreamLayouts", "stopMergeStream"}) {
            // The message names the method, so a failing assertion shows which call replied
            // differently.
            assertEquals(method, List.of("error initialization failed"), call(method, "{}"));
        }
        // destroyRTC is the one call here that replies OK even with no engine.
        assertEquals(List.of(OK), call("destroyRTC", "{}"));
    }

    @Test
    public void destroyRTCLeavesAndDestroysTheEngine() throws Exception {
        start("{}");
        join("alice");
        QNRTCEngine bob = peer("bob");
        assertEquals(List.of(OK), call("destroyRTC", "{}"));
        // bob alone in the list shows that destroyRTC took alice out of the room, through
        // QNRTCEngine.destroy, which calls leaveRoom.
        assertEquals(List.of("bob"), bob.getUserList());
        assertLogged("alice stopCapture", "alice destroy");
        assertEquals(null, QiniuRTCHelper.getEngine());
    }

    @Test
    public void initRTCAgainTearsTheEarlierEngineDown() throws Exception {
        start("{}");
        join("alice");
        QNRTCEngine bob = peer("bob");
        // A second initRTC destroys the earlier engine, so alice leaves the room before the new
        // engine exists.
        assertEquals(List.of(OK), call("initRTC", "{}"));
        assertEquals(List.of("bob"), bob.getUserList());
        assertLogged("alice destroy");
    }

    @Test
    public void eventsGoToTheLastRegisteredListenerUntilItIsRemoved() throws Exception {
        List<String> replaced = call("addEventListener", "{}");
        // Only this second registration receives events, so the first list, replaced, must stay
        // empty.
        List<String> events = call("addEventListener", "{}");
        // audioBitrate 32000 reappears in the statistics report. Speakerphone false gives an
        // EARPIECE route, which is expected as deviceType 1.
        start("{'defaultAudioRouteToSpeakerphone':false,'audioBitrate':32000}");
        join("alice");
        QNRTCEngine bob = peer("bob");
        bob.publishAudio();
        bob.muteLocalAudio(true);
        // bob has published no video, so QNRTCEngine.muteTracks returns early and this call sends
        // alice nothing; only the audio mute shows up as onRemoteUserMuted.
        bob.muteLocalVideo(true);
        // A new QNRTCEngineCallback instance still reaches the registered listener, so the
        // listener context is held statically by QiniuRTCHelper, not by the callback object.
        new QiniuRTCHelper.QNRTCEngineCallback().onKickedOut("carol");
        new QiniuRTCHelper.QNRTCEngineCallback().onCreateMergeJobSuccess("job1");
        assertEquals(List.of(), replaced);
        assertEquals(List.of(
                "kept {'evenType':'onRoomStateChanged','state':1}",
                "kept {'evenType':'onRoomStateChanged','state':2}",
                "kept {'evenType':'onStatisticsUpdated','report':'QNStatisticsReport{userId=alice, trackId=alice-audio, trackKind=AUDIO, bitrate=32000}'}",
                "kept {'evenType':'onLocalPublished','trackInfoList':[{'tag':'microphone','trackId':'alice-audio','trackKind':0,'userId':'alice',"
                        + "'isAudio':true,'isMaster':true,'isMuted':false,'isVideo':false}]}",
                "kept {'evenType':'onAudioRouteChanged','deviceType':1}",
                "kept {'evenType':'onRemoteUserJoined','remoteUserId':'bob','userData':''}",
                "kept {'evenType':'onRemotePublished','remoteUserId':'bob','trackInfoList':[{'tag':'microphone','trackId':'bob-audio',"
                        + "'trackKind':'AUDIO','userId':'bob','isAudio':true,'isMaster':true,'isMuted':false,'isVideo':false}]}",
                "kept {'evenType':'onSubscribed','remoteUserId':'bob','trackInfoList':[{'tag':'microphone','trackId':'bob-audio',"
                        + "'trackKind':'AUDIO','userId':'bob','isAudio':true,'isMaster':true,'isMuted':false,'isVideo':false}]}",
                "kept {'evenType':'onRemoteUserMuted','remoteUserId':'bob','muted':true,'trackId':'bob-audio'}",
                "kept {'evenType':'onKickedOut','userId':'carol'}",
                "kept {'evenType':'onCreateMergeJobSuccess','mergeJobId':'job1'}"), events);
        events.clear();
        call("removeEventListener", "{}");
        // bob leaving would normally send alice onRemoteUnpublished and onRemoteUserLeft; after
        // removeEventListener, neither one reaches the old list.
        bob.leaveRoom();
        assertEquals(List.of(), events);
    }

    @Test
    public void onErrorRejoinsOn10004AndRepublishesOn20500OnlyWhileConnected() throws Exception {
        List<String> events = call("addEventListener", "{}");
        start("{}");
        join("alice");
        call("leaveRoom", "{}");
        QiniuRTCHelper.QNRTCEngineCallback callback = new QiniuRTCHelper.QNRTCEngineCallback();
        // Clearing the log here means the next check sees only lines written after alice left the
        // room.
        ShadowLog.clear();
        // While alice is out of the room, error 20500 must not publish anything.
        callback.onError(20500, "publish failed");
        assertFalse(ShadowLog.getLogsForTag("QNRTC").stream().anyMatch(l -> l.msg.contains("publish")));
        // Error 10004 rejoins the room, so the engine is CONNECTED again afterwards.
        callback.onError(10004, "reconnect");
        assertEquals(QNRoomState.CONNECTED, QiniuRTCHelper.getEngine().getRoomState());
        // Once connected, 20500 publishes again, and alice's own onLocalPublished for her video
        // track shows that it did.
        callback.onError(20500, "publish failed");
        assertLogged("alice <- onLocalPublished [alice-video]");
        assertTrue(events.contains("kept {'evenType':'onError','errorCode':20500,'description':'publish failed'}"));
        assertTrue(events.contains("kept {'evenType':'onError','errorCode':10004,'description':'reconnect'}"));
    }

    @Test
    public void initCallRemoteViewInsertsBothViewsAndStartsCapture() throws Exception {
        start("{}");
        // A second initCallRemoteView still leaves two children, so the call replaces the earlier
        // views and does not add to them.
        call("initCallRemoteView", "{}");
        assertEquals(List.of(OK), call("initCallRemoteView", "{'localRect':{'x':5,'y':6,'w':100,'h':200}}"));
        assertEquals(2, window.getChildCount());
        assertEquals("VISIBLE 5,6 100x200", describe(window.getChildAt(0)));
        // The remote view starts GONE at 0,0 with size 60x100 when no rect for it is given.
        assertEquals("GONE 0,0 60x100", describe(window.getChildAt(1)));
        long now = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, x, y and metaState. The local view
        // consumes the touch, so dispatchTouchEvent returns true.
        assertTrue(window.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertLogged("engine setCapturePreviewWindow", "engine startCapture");
    }

    @Test
    public void removeCallRemoteViewRemovesTheViewsLeavesAndStopsCapture() throws Exception {
        start("{}");
        call("initCallRemoteView", "{}");
        join("alice");
        QNRTCEngine bob = peer("bob");
        assertEquals(List.of(OK), call("removeCallRemoteView", "{}"));
        assertEquals(0, window.getChildCount());
        assertEquals(List.of("bob"), bob.getUserList());
        // Capture was stopped, so QNRTCEngine.switchCamera reports "capture has not started" and
        // the module passes that on as the error.
        assertEquals(List.of("error capture has not started"), call("switchCamera", "{}"));
    }

    @Test
    public void switchCameraRepliesFromTheSwitch() throws Exception {
        start("{'isFront':false}");
        // initCallRemoteView starts capture, which switchCamera needs; isFront false begins on
        // BACK, so one switch gives FRONT.
        call("initCallRemoteView", "{}");
        assertEquals(List.of(OK), call("switchCamera", "{}"));
        assertLogged("engine camera FRONT");
    }

    @Test
    public void lightCallsTurnTheTorchOnAndOff() throws Exception {
        start("{}");
        // The torch calls need an engine but no views and no room.
        assertEquals(List.of(OK), call("turnLightOn", "{}"));
        assertEquals(List.of(OK), call("turnLightOff", "{}"));
        assertLogged("engine turnLightOn", "engine turnLightOff");
    }

    @Test
    public void muteCallsPassTheFlagWithTheirDefaults() throws Exception {
        start("{}");
        join("alice");
        peer("bob");
        assertEquals(List.of(OK), call("muteLocalAudio", "{'enabled':true}"));
        // With empty params the logged values show the defaults: false for local audio and video,
        // true for remote audio. alice has no video track, so muteLocalVideo is checked only by
        // its log line.
        call("muteLocalAudio", "{}");
        call("muteLocalVideo", "{}");
        call("muteRemoteAudio", "{}");
        assertLogged("bob <- onRemoteUserMuted alice [alice-audio(muted)]", "bob <- onRemoteUserMuted alice [alice-audio]",
                "alice muteLocalVideo false", "alice muteRemoteAudio true");
    }

    @Test
    public void joinRoomWithTheViewsPublishesVideoAndShowsTheRemoteOne() throws Exception {
        start("{}");
        call("initCallRemoteView", "{}");
        QNRTCEngine bob = peer("bob");
        // bob publishes before alice joins, so alice receives bob's tracks during her own joinRoom
        // through receiveTracks.
        bob.publish();
        assertEquals(List.of("kept {'status':true,'stateCode':1,'stateName':'CONNECTING'}",
                "{'status':true,'stateCode':2,'stateName':'CONNECTED'}"), join("alice"));
        View remote = window.getChildAt(1);
        assertEquals(View.VISIBLE, remote.getVisibility());
        assertLogged("bob <- onSubscribed alice [alice-audio, alice-video]", "alice setRenderWindow bob-video");
        bob.leaveRoom();
        assertEquals(View.GONE, remote.getVisibility());
        bob.joinRoom(token("bob"));
        // After bob rejoins, his audio alone is enough to make the remote view visible again.
        bob.publishAudio();
        assertEquals(View.VISIBLE, remote.getVisibility());
    }

    @Test
    public void joinRoomWithoutViewsPublishesAudioOnlyAndNeedsAToken() throws Exception {
        start("{}");
        // An empty token fails before any room is joined.
        assertEquals(List.of("error roomToken is null"), call("joinRoom", "{'roomToken':''}"));
        peer("bob");
        join("alice");
        // Without views only the audio track is published, so bob subscribes to alice-audio alone.
        assertLogged("bob <- onSubscribed alice [alice-audio]");
    }

    @Test
    public void aThirdUserGetsTheOverFullErrorAndPublishesNothing() throws Exception {
        start("{}");
        peer("bob");
        peer("carol");
        // With bob and carol already in the room, alice's join gets CONNECTING and then the
        // over-full error, and alice publishes nothing.
        assertEquals(List.of("kept {'status':true,'stateCode':1,'stateName':'CONNECTING'}", "error 房间用户人数超过2个"), join("alice"));
        assertFalse(ShadowLog.getLogsForTag("QNRTC").stream().anyMatch(l -> l.msg.contains("alice publish")));
    }

    @Test
    public void leaveRoomLeavesTheRoom() throws Exception {
        start("{}");
        List<String> replies = join("alice");
        QNRTCEngine bob = peer("bob");
        assertEquals(List.of(OK), call("leaveRoom", "{}"));
        assertEquals(List.of("bob"), bob.getUserList());
        // The callback from joinRoom is kept, so leaving the room later adds an IDLE reply with
        // stateCode 0 to the same list.
        assertEquals("kept {'status':true,'stateCode':0,'stateName':'IDLE'}", replies.get(replies.size() - 1));
    }

    @Test
    public void setBeautySettingPassesTheValuesWithTheirDefaults() throws Exception {
        start("{}");
        // whiten and redden are not given and come out as 0.5.
        assertEquals(List.of(OK), call("setBeautySetting", "{'enable':false,'beautyLevel':0.8}"));
        assertLogged("engine setBeauty enable=false, beautyLevel=0.8, whiten=0.5, redden=0.5");
    }

    @Test
    public void mergeLayoutsComeFromTheTracksArray() throws Exception {
        start("{}");
        // A missing tracks array and an empty one give the same error.
        assertEquals(List.of("error tracks is null"), call("setMergeStreamLayouts", "{}"));
        assertEquals(List.of("error tracks is null"), call("removeMergeStreamLayouts", "{'tracks':[]}"));
        // The entry without a trackId ({'x':9}) is left out. Missing x, y and z become 0 and
        // missing width and height become 50, so 'a' is 320x50 and 'b' is 50x50.
        assertEquals(List.of(OK), call("setMergeStreamLayouts", "{'tracks':[{'trackId':'a','x':1,'width':320},{'x':9},{'trackId':'b'}]}"));
        assertLogged("merged stream now [a at 1,0,0 size 320x50, b at 0,0,0 size 50x50]");
        // Removal goes by trackId only: b's option is built with size 0x0 and z 2 and still takes
        // b out, leaving only a.
        assertEquals(List.of(OK), call("removeMergeStreamLayouts", "{'tracks':[{'trackId':'b','z':2}]}"));
        assertLogged("removeMergeStreamLayouts [b at 0,0,2 size 0x0], merged stream now [a at 1,0,0 size 320x50]");
        assertEquals(List.of(OK), call("stopMergeStream", "{}"));
        assertLogged("engine stopMergeStream");
    }

    @Test
    public void destroyClearsTheRoomCallbackOnlyWhenThereIsAnEngine() throws Exception {
        List<String> seen = new ArrayList<>();
        // The proxy records the name of every RoomCallback method that is called, so the test can
        // count calls without a real implementation.
        QiniuRTCHelper.setRoomCallback((QiniuRTCHelper.RoomCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {QiniuRTCHelper.RoomCallback.class}, (proxy, method, args) -> seen.add(method.getName())));
        // With no engine, destroy keeps the room callback, so the next state change still reaches
        // it.
        QiniuRTCHelper.destroy();
        new QiniuRTCHelper.QNRTCEngineCallback().onRoomStateChanged(QNRoomState.IDLE);
        assertEquals(List.of("onRoomStateChanged"), seen);
        start("{}");
        // With an engine, destroy clears the callback, so the second state change is not recorded
        // and seen keeps its one entry.
        QiniuRTCHelper.destroy();
        new QiniuRTCHelper.QNRTCEngineCallback().onRoomStateChanged(QNRoomState.IDLE);
        assertEquals(1, seen.size());
    }

    @Test
    public void postedTasksRunInOrderOnTheHelpersThreadAndQueuedOnesCanBeRemoved() throws Exception {
        // Tasks append from the helper's thread while the test thread reads, so the list is
        // synchronized.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Runnable removed = () -> ran.add("removed");
        // This first task blocks on gate, so every task posted after it waits in the queue, and
        // removeTask can take out "removed" before it runs.
        QiniuRTCHelper.postTask(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ran.add("first on " + Thread.currentThread().getName());
        });
        QiniuRTCHelper.postTask(removed);
        QiniuRTCHelper.postTask(() -> ran.add("second"));
        QiniuRTCHelper.removeTask(removed);
        // Runs last in the queue, so when done opens, every earlier task has finished.
        QiniuRTCHelper.postTask(done::countDown);
        gate.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The thread name shows the tasks ran on the helper's own background thread, in posting
        // order.
        assertEquals(List.of("first on qiniurtc_background", "second"), ran);
    }
}
