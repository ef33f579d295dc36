/*
 * Runs one step of a staged startup chain chosen by taskId: step 0 waits on the main thread, step
 * 1 moves to a background thread, step 2 runs the profile work. Step 3 moves stored app locales to
 * the platform locale service once, and other ids call q_2.n. Each step creates the next as a new
 * ProfileTask with the same context.
 */
package app.profile;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import h.n_2;
import h.q_2;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileTask implements Runnable {
    public final int taskId;
    public final Context context;

    public ProfileTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // From SDK 28 the handler comes from i.a; older releases use a plain Handler on
                // the main looper.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? i.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                int nextInt = new Random().nextInt(Math.max(1000, 1));
                // Math.max(1000, 1) is 1000, so the delay falls between 5000 and 5999 ms, keeping
                // this work off the launch path.
                handler.postDelayed(new ProfileTask(this.context, 1), nextInt + 5000);
                return;
            case 1:
                // No core threads, at most one thread and an unbounded queue, so the task runs on
                // one background thread that ends when idle.
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new ProfileTask(this.context, 2));
                return;
            case 2:
                c_2 callback = new c_2();
                i2.e_2 executor = e_2.a;
                e_2.s(this.context, callback, executor, false);
                return;
            case 3:
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 33) {
                    Context appContext = this.context;
                    ComponentName componentName = new ComponentName(appContext, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // State 1 is the enabled state; once the component is enabled the locale
                    // migration below is skipped on later runs.
                    if (appContext.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        a0.d_2 localeListCompat = null;
                        a0.d_2 wrapped = null;
                        if (sdkInt >= 33) {
                            Object localeManager = q_2.b();
                            if (localeManager != null) {
                                LocaleList localeList = n_2.a(localeManager);
                                wrapped = new a0.d_2(new a0.e_2(localeList));
                            }
                            localeListCompat = wrapped;
                            if (localeListCompat == null) {
                                localeListCompat = a0.d_2.b;
                            }
                        } else {
                            localeListCompat = q_2.i;
                            if (localeListCompat == null) {
                                localeListCompat = a0.d_2.b;
                            }
                        }
                        // Only when the platform reports no app locales is the stored value read
                        // through u.d_2.e and handed to the locale system service, so existing
                        // platform settings are never overwritten.
                        if (localeListCompat.a.a.isEmpty()) {
                            String e = u.d_2.e(appContext);
                            Object systemService = appContext.getSystemService("locale");
                            if (systemService != null) {
                                n_2.b(systemService, h.m_2.a(e));
                            }
                        }
                        // Enables the component with the do-not-kill flag, which marks the
                        // migration as done without restarting the app.
                        appContext.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every run of step 3, including below SDK 33 where nothing else happens.
                q_2.l = true;
                return;
            default:
                q_2.n(this.context);
                return;
        }
    }

    /**
     * Always builds step 0, the delayed start; the initializer argument is not stored.
     */
    public ProfileTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.taskId = 0;
        this.context = context;
    }
}
