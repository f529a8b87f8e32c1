/*
 * Plays the hybrid-app engine's part, under Robolectric: makes the app and its window, runs the
 * module's delegate at app start, makes QiniuRTCModule on that window, then runs the calls file
 * named by -Dcalls (see README.md) and prints each step, each reply and event, the window's views
 * after each step and the RTC SDK's log lines.
 */
package com.dorrobex.qiniurtc;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.RelativeLayout;

import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QiniuRTCExample {
    private final Map<String, QNRTCEngine> peers = new HashMap<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        new QiniuRTCDelegate().onApplicationCreate(app, new AppInfo());
        Activity activity = Robolectric.setupActivity(Activity.class);
        RelativeLayout window = new RelativeLayout(activity);
        activity.setContentView(window);
        QiniuRTCModule module = new QiniuRTCModule(new UZWebView(activity, window));

        String file = System.getProperty("calls", "examples/call.json");
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            String call = step.getString("call");
            System.out.println("step " + (i + 1) + ": " + step);
            if (step.has("peer")) {
                callPeer(app, step.getString("peer"), call, step.opt("arg"));
            } else {
                // Kept by the module as the engine keeps a callback, so later replies still print.
                UZModuleContext context = new UZModuleContext(step.optJSONObject("params"), (ret, err, delete) ->
                        System.out.println("  " + call + (err == null ? " success " + ret : " error " + ret + " " + err)));
                QiniuRTCModule.class.getMethod("jsmethod_" + call, UZModuleContext.class).invoke(module, context);
            }
            printViews(window);
        }
    }

    /** Another user: an engine straight from the RTC SDK, one per name, whose named method is called. */
    private void callPeer(Application app, String name, String call, Object arg) throws Exception {
        QNRTCEngine peer = peers.get(name);
        if (peer == null) {
            peer = QNRTCEngine.createEngine(app, new QNRTCSetting());
            peers.put(name, peer);
        }
        for (Method method : QNRTCEngine.class.getMethods()) {
            if (method.getName().equals(call) && method.getParameterCount() == (arg == null ? 0 : 1)) {
                Object[] args = arg == null ? new Object[0] : new Object[] {
                        method.getParameterTypes()[0] == boolean.class ? Boolean.valueOf(arg.toString()) : arg.toString()};
                method.invoke(peer, args);
                return;
            }
        }
        throw new IllegalArgumentException("a peer has no method " + call + (arg == null ? "()" : "(arg)"));
    }

    private static void printViews(RelativeLayout window) {
        System.out.println("  views: " + window.getChildCount());
        for (int i = 0; i < window.getChildCount(); i++) {
            View view = window.getChildAt(i);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            System.out.println("    " + view.getClass().getSimpleName() + " " + (view.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE")
                    + " at " + params.leftMargin + "," + params.topMargin + " size " + params.width + "x" + params.height);
        }
    }
}
