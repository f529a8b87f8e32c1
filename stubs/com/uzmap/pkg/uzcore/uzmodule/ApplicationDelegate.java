/*
 * Stand-in for the hybrid-app engine's application delegate (the engine is not served here): the
 * engine calls a module's delegate when the app starts and as its activities pause, resume and
 * finish.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public abstract class ApplicationDelegate {

    public abstract void onApplicationCreate(Context context, AppInfo appInfo);

    public abstract void onActivityFinish(Activity activity, AppInfo appInfo);

    public abstract void onActivityPause(Activity activity, AppInfo appInfo);

    public abstract void onActivityResume(Activity activity, AppInfo appInfo);

    public abstract boolean supportMulti();
}
