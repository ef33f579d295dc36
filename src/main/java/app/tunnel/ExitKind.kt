package app.tunnel

/**
 * Why the app's previous process ended, as ExitDiagnostics reads it (the system's exit record, a
 * saved crash file, or no record below Android 11). message is the status-log line LogMessages
 * translates; key names the kind in stored counters; alwaysReport marks the crash kinds, logged
 * even when the exit was already counted.
 */
enum class ExitKind(val message: String, val alwaysReport: Boolean = false) {
    CRASH("App closed unexpectedly last time: the app crashed.", true),
    NATIVE_CRASH("App closed unexpectedly last time: a native component crashed.", true),
    ANR("App closed unexpectedly last time: the app stopped responding.", true),
    LOW_MEMORY("App closed unexpectedly last time: the phone ran low on memory."),
    EXCESSIVE_RESOURCE("App closed unexpectedly last time: Android stopped it for heavy CPU or memory use."),
    FORCE_STOPPED("App closed unexpectedly last time: it was force-stopped by the user, a cleaner app or the battery manager."),
    KILLED("App closed unexpectedly last time: Android or the phone's battery manager closed it."),
    UNREPORTED("App closed unexpectedly last time: this Android version does not report why.");

    val key: String get() = name.lowercase()
}
