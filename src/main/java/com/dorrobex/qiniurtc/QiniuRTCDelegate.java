/*
 * Initialises the RTC SDK when the host app creates its application: it sets INFO logging,
 * initialises the SDK with the app context, then turns on log files. The activity lifecycle hooks
 * do nothing.
 */
package com.dorrobex.qiniurtc;

import android.app.Activity;
import android.content.Context;

import com.qiniu.droid.rtc.QNLogLevel;
import com.qiniu.droid.rtc.QNRTCEnv;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class QiniuRTCDelegate extends ApplicationDelegate {

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {
        QNRTCEnv.setLogLevel(QNLogLevel.INFO);
        QNRTCEnv.init(context);
        // Log file output is switched on only after init has run.
        QNRTCEnv.setLogFileEnabled(true);

    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {

    }

    @Override
    public boolean supportMulti() {
        return true;
    }

}
