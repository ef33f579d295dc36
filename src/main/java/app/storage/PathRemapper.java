/*
 * Two-argument function that ignores its file system argument and returns a new ProcessCoordinator
 * for the given path; OkioStorage uses defaultInstance as its pathMapper.
 */
package app.storage;

import files.FilePath;

import functions.Function2;

import helpers.PathHelper;

import jvm.Lambda;

import store.ProcessCoordinator;

public final class PathRemapper extends Lambda implements Function2 {
    public static final PathRemapper defaultInstance = new PathRemapper(2);

    public PathRemapper(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object rawPath, Object fileSystem) {
        FilePath path = (FilePath) rawPath;
        // the coordinator is keyed by the normalized path string
        return new ProcessCoordinator(PathHelper.toPath(path.bytes.utf8(), true).bytes.utf8());
    }
}
