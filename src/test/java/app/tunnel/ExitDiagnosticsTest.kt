package app.tunnel

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExitDiagnosticsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun recordExit(reason: Int, timestamp: Long) {
        val manager = context.getSystemService(ActivityManager::class.java)
        shadowOf(manager).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(context.packageName).setReason(reason).setTimestamp(timestamp)
                .setDescription("boom").build()
        )
    }

    @Test
    fun aSystemCrashRecordIsReportedOnce() {
        recordExit(ApplicationExitInfo.REASON_CRASH, 1_000L)

        val first = ExitDiagnostics.findLastExit(context)
        assertEquals(PreviousExitInfo(ExitKind.CRASH, "boom"), first)
        // The timestamp is remembered, so the same exit is not reported at the next start.
        assertNull(ExitDiagnostics.findLastExit(context))
    }

    @Test
    fun theSavedCrashTextWinsAndKeepsTheSystemKind() {
        recordExit(ApplicationExitInfo.REASON_CRASH_NATIVE, 2_000L)
        File(context.noBackupFilesDir, "last_crash.txt").writeText("  SIGSEGV in libx  ")

        assertEquals(PreviousExitInfo(ExitKind.NATIVE_CRASH, "SIGSEGV in libx"), ExitDiagnostics.findLastExit(context))
    }

    @Test
    fun anExitTheAppAskedForIsNotReported() {
        recordExit(ApplicationExitInfo.REASON_EXIT_SELF, 3_000L)
        assertNull(ExitDiagnostics.findLastExit(context))
    }
}
