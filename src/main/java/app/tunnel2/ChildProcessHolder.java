/*
 * Wraps a started child process with a one-count latch that waiters can block on, and a volatile
 * exit code that other threads read without locking.
 */
package app.tunnel2;

import java.util.concurrent.CountDownLatch;

public final class ChildProcessHolder {
    public volatile int exitCode;
    public final Process process;
    public final CountDownLatch startedLatch;

    public ChildProcessHolder(Process child) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(child, "child");
        process = child;
        startedLatch = new CountDownLatch(1);
    }
}
