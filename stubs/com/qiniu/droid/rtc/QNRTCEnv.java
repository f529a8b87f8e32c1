/*
 * Stand-in for the RTC SDK (not served here), part of one in-process replacement for its server,
 * camera, microphone and renderer: see QNRTCEngine. This part keeps the process-wide setup and
 * writes the SDK's log.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class QNRTCEnv {
    private static final String TAG = "QNRTC";

    private static QNLogLevel logLevel = QNLogLevel.INFO;
    private static boolean logFileEnabled;
    private static Context application;

    private QNRTCEnv() {
    }

    public static void setLogLevel(QNLogLevel level) {
        logLevel = level;
    }

    /** Records the application; engines can only be made for the application given here. */
    public static void init(Context context) {
        application = context.getApplicationContext();
        log(QNLogLevel.INFO, "init " + application.getPackageName());
    }

    /** While enabled, each log line is also appended to qnrtc.log in the application's files dir. */
    public static void setLogFileEnabled(boolean enabled) {
        logFileEnabled = enabled;
    }

    static boolean isInitializedFor(Context context) {
        return application != null && application == context.getApplicationContext();
    }

    static void log(QNLogLevel level, String line) {
        if (level.compareTo(logLevel) < 0) {
            return;
        }
        if (level == QNLogLevel.ERROR) {
            Log.e(TAG, line);
        } else {
            Log.i(TAG, line);
        }
        if (logFileEnabled && application != null) {
            try (FileWriter out = new FileWriter(new File(application.getFilesDir(), "qnrtc.log"), true)) {
                out.write(level + " " + line + "\n");
            } catch (IOException e) {
                Log.e(TAG, "log file: " + e);
            }
        }
    }
}
