package app.tunnel

import app.core.AppContext
import java.io.File

fun hasNativeLibrary(): Boolean {
    return File(AppContext.get().applicationInfo.nativeLibraryDir, "").exists()
}
