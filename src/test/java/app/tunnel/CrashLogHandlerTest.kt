package app.tunnel

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashLogHandlerTest {
    @Test
    fun uncaughtErrorIsWrittenThenPassedToThePreviousHandler() {
        val file = File(Files.createTempDirectory("crash").toFile(), "last_crash.txt")
        var passedOn: Throwable? = null
        val handler = CrashLogHandler(file) { _, error -> passedOn = error }
        val error = IllegalStateException("tunnel\nbroke")

        handler.uncaughtException(Thread("worker"), error)

        assertSame(error, passedOn)
        val text = file.readText()
        assertTrue(text, text.startsWith("IllegalStateException: tunnel broke"))
        assertTrue(text, text.endsWith("[worker]"))
    }

    @Test
    fun aFailedWriteStillReachesThePreviousHandler() {
        val dir = Files.createTempDirectory("crash").toFile()
        var calls = 0
        // The crash file's path is a directory, so writing it fails.
        CrashLogHandler(dir) { _, _ -> calls++ }.uncaughtException(Thread("main"), RuntimeException())
        assertEquals(1, calls)
    }
}
