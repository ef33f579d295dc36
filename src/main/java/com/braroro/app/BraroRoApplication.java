package com.braroro.app;

import android.app.Application;
import android.os.Build;

import androidx.core.os.LocaleListCompat;

import app.AppServices;
import app.share.BackgroundTask;
import app.tunnel.CrashLogHandler;
import app.tunnel.TunnelHelpers;
import app.ui.binding.ResultUtils;

import com.braroro.app.data.model.AppSettings;

import h.m_2;
import h.n_2;
import h.o_2;
import h.q_2;

import j4.x_2;

import java.io.File;
import java.util.Objects;

import kotlin.Result.Failure;

public final class BraroRoApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // Install crash handler before anything else
        final Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This is skipped when a CrashLogHandler is already the default, so a second run never
        // wraps the handler in itself. The previous handler is passed to the new one.
        if (!(currentHandler instanceof CrashLogHandler)) {
            // The no-backup directory keeps the crash file out of Android's automatic backups.
            final File crashLogFile = new File(this.getNoBackupFilesDir(), "last_crash.txt");
            final CrashLogHandler handler = new CrashLogHandler(crashLogFile, currentHandler);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        AppServices.init(this);

        // Load settings, falling back to defaults on failure, and apply the theme
        Object settingsResult;
        try {
            // Any throwable here becomes a failure, including a result that is not AppSettings, so
            // startup continues with the defaults below.
            settingsResult = (AppSettings) x_2.p(new BackgroundTask(2, null, 3));
        } catch (Throwable e) {
            settingsResult = ResultUtils.createFailure(e);
        }
        final AppSettings defaultSettings = new AppSettings(null, null, false, false, null, null, false, 0, 0, false, false, false, null, null, null, false, 0, null, null, 0, 1048575, null);
        // Only a Kotlin Result failure selects the defaults; anything else is used as loaded.
        final AppSettings settings = (AppSettings) (settingsResult instanceof Failure ? defaultSettings : settingsResult);

        final AppSettings settings2 = settings;
        TunnelHelpers.applyTheme(settings2.getTheme());

        LocaleListCompat locales = LocaleListCompat.forLanguageTags(settings2.getLanguage().getTag());
        o_2 delegate = q_2.b;
        Objects.requireNonNull(locales);
        // On Android 13 and later the tags go to the platform locale service and the method
        // returns. If that service is null, no locale is applied.
        if (Build.VERSION.SDK_INT >= 33) {
            Object localeManager = q_2.b();
            if (localeManager != null) {
                n_2.b(localeManager, m_2.a(locales.toLanguageTags()));
                return;
            }
            return;
        }
        // Older versions store and apply the list only when it differs from the current one, and
        // they do it under the shared lock.
        if (!locales.equals(q_2.i)) {
            synchronized (q_2.n_3) {
                q_2.i = locales;
                q_2.a();
            }
        }
    }
}
