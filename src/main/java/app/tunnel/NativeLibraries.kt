/*
 * Reports whether a path built from the app's native library directory exists.
 */
package app.tunnel

import app.AppServices
import java.io.File

fun hasNativeLibrary(): Boolean {
    return File(AppServices.getAppContext().applicationInfo.nativeLibraryDir, "").exists()
}
