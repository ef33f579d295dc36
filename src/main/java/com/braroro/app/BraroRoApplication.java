package com.braroro.app;

import android.app.Application;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import app.AppServices;
import app.share.BackgroundTask;
import app.tunnel.CrashLogHandler;
import app.tunnel.TunnelHelpers;
import app.ui.binding.ResultUtils;

import com.braroro.app.data.model.AppSettings;

import java.io.File;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;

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
            settingsResult = (AppSettings) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (Function2) new BackgroundTask(2, null, 3));
        } catch (Throwable e) {
            settingsResult = ResultUtils.createFailure(e);
        }
        final AppSettings defaultSettings = new AppSettings();
        // Only a Kotlin Result failure selects the defaults; anything else is used as loaded.
        final AppSettings settings = (AppSettings) (settingsResult instanceof Failure ? defaultSettings : settingsResult);

        final AppSettings settings2 = settings;
        TunnelHelpers.applyTheme(settings2.getTheme());

        LocaleListCompat locales = LocaleListCompat.forLanguageTags(settings2.getLanguage().getTag());
        // On Android 13 and later the tags go to the platform locale service; older versions
        // store and apply the list only when it differs from the current one.
        AppCompatDelegate.setApplicationLocales(locales);
    }
}
