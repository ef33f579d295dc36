/*
 * Holds the inputs for one profile install run: the result executor and callback, package name,
 * target profile file and a header chosen from the running SDK level. Results are handed back by
 * posting a task onto the executor, so callbacks run on whatever thread that executor uses.
 */
package app.profile;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class ProfileLoader {
    public final Executor executor;
    public final byte[] expectedHeader;
    /**
     * Filled in later and read with loaded and mSkipHeader during the run.
     */
    public b_2[] dexMetadata;
    public boolean loaded = false;
    public final File mProfileFile;
    public byte[] mSkipHeader;
    public final String packageName;
    public final d_2 resultCallback;

    public ProfileLoader(AssetManager assetManager, Executor executor, d_2 resultCallback, String packageName, File profileFile) {
        this.executor = executor;
        this.resultCallback = resultCallback;
        this.packageName = packageName;
        this.mProfileFile = profileFile;
        int sdkInt = Build.VERSION.SDK_INT;
        // Picks the header by SDK level: 24 or 25 gives e_2.h, 26 gives e_2.g, 27 gives e_2.f, 28
        // to 30 gives e_2.e, 31 to 34 gives e_2.d; below 24 or above 34 it is null.
        this.expectedHeader = 34 >= sdkInt ? (sdkInt != 24 && sdkInt != 25) ? sdkInt != 26 ? sdkInt != 27 ? 28 <= sdkInt ? 30 >= sdkInt ? e_2.e : 31 <= sdkInt ? 34 >= sdkInt ? e_2.d : null : null : null : e_2.f : e_2.g : e_2.h : null;
    }

    public final FileInputStream openAssetFd(AssetManager assetManager, String name) throws IOException {
        try {
            // Opening by file descriptor fails with FileNotFoundException for assets that cannot
            // be mapped this way, such as compressed ones.
            return assetManager.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null) {
                message.contains("compressed");
            }
            // A missing or unmappable asset gives null instead of an exception, so callers must
            // check for null; other IOExceptions still propagate.
            return null;
        }
    }

    public final void postResult(int code, Serializable serializable) {
        // Never runs the callback inline; the code and payload go to a task on the executor.
        this.executor.execute(new b.PostResultTask(this, code, serializable, 3));
    }
}
