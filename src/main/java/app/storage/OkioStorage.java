/*
 * Storage bound to a file system and a path producer. Its absolute, normalized path is resolved
 * through lazyValue, which wraps StorageLifecycle in mode 0.
 */
package app.storage;

import androidx.lifecycle.n0_2;

import files.FileSystem;

import functions.Function2;

import helpers.PathHelper;

import java.util.LinkedHashSet;

import lang.LazyValue;

public final class OkioStorage {
    // path strings, removed under lock
    public static final LinkedHashSet activePaths = new LinkedHashSet();
    public static final PathHelper lock = new PathHelper(16);
    public final FileSystem fileSystem;
    /**
     * pathMapper is not a constructor argument; every instance gets PathRemapper.defaultInstance.
     */
    public final Function2 pathMapper;
    public final n0_2 producer;
    public final LazyValue lazyValue;

    public OkioStorage(FileSystem fileSystem, n0_2 producePath) {
        this.fileSystem = fileSystem;
        this.pathMapper = PathRemapper.defaultInstance;
        this.producer = producePath;
        StorageLifecycle pathResolver = new StorageLifecycle(this, 0);
        this.lazyValue = new LazyValue(pathResolver);
    }
}
