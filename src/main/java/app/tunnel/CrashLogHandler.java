/*
 * Handles an uncaught exception by writing a UTF-8 text built from the thread name and error to
 * the crash log file, replacing its contents. It then passes the exception on to the handler given
 * at construction, or kills its own process when there is none.
 */
package app.tunnel;

import android.os.Process;
import app.ui.binding.ResultUtils;
import java.io.File;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final File crashLogFile;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLogHandler(File file, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.crashLogFile = file;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        Intrinsics.checkNotNullParameter(thread, "thread");
        Intrinsics.checkNotNullParameter(th, "error");
        try {
            FilesKt.writeText(this.crashLogFile, TunnelHelpers.describeError(thread.getName(), th), Charsets.UTF_8);
        } catch (Throwable writeError) {
            ResultUtils.createFailure(writeError);
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler == null) {
            // No previous handler to delegate to, so end the process directly.
            Process.killProcess(Process.myPid());
            // Exit status 10 follows the process kill, in case the process is still running after
            // it.
            System.exit(10);
            // Only reached if System.exit returns; the throw keeps this branch from completing
            // normally.
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        } else {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}
