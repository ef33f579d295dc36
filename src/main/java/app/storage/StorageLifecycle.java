/*
 * Zero-argument function whose work is chosen by mode. Mode 0 turns the storage's produced path
 * into a normalized absolute path, and any other mode removes that path's string from
 * OkioStorage.activePaths.
 */
package app.storage;

import androidx.lifecycle.n0_2;

import filepaths.PathUtils;

import files.FilePath;

import functions.Function0;

import helpers.PathHelper;

import java.util.LinkedHashSet;

import jvm.Lambda;

import lang.Unit;

public final class StorageLifecycle extends Lambda implements Function0 {
    public final OkioStorage store;
    public final int mode;

    public StorageLifecycle(OkioStorage storage, int mode) {
        this.mode = mode;
        this.store = storage;
        super(0);
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                n0_2 producer = this.store.producer;
                FilePath path = (FilePath) producer.a();
                // A root length of -1 marks a relative path, which is rejected with an
                // IllegalStateException naming the producer and the path it gave.
                if (PathUtils.rootLength(path) == -1) {
                    throw new IllegalStateException(("OkioStorage requires absolute paths, but did not get an absolute path from producePath = " + producer + ", instead got " + path).toString());
                }

                return PathHelper.toPath(path.bytes.utf8(), true);
            default:
                PathHelper lock = OkioStorage.lock;
                OkioStorage storage = this.store;

                synchronized (lock) {
                    LinkedHashSet paths = OkioStorage.activePaths;
                    // The set is changed only while holding OkioStorage.lock, and removing a
                    // string that is not in the set leaves it unchanged.
                    String pathString = ((FilePath) storage.lazyValue.getValue()).bytes.utf8();
                    paths.remove(pathString);
                }

                return Unit.INSTANCE;
        }
    }
}
