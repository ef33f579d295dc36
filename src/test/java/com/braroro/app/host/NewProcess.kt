package com.braroro.app.host

import androidx.datastore.preferences.preferencesDataStoreFile
import app.AppServices
import app.data.store.DataStores

/**
 * The host's part for "the app's process ends and a new one starts". A process keeps its one
 * DataStore (with its data in memory) for its whole life, and the tests share one JVM, so this
 * lets the app's own store delegate build a new DataStore that reads the store's file from disk as
 * a cold start does, runs [block] with it, then puts the running one back.
 */
object NewProcess {
    fun <T> run(block: () -> T): T {
        val delegate = DataStores.dataStoreDelegate
        val instance = delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }
        val running = instance.get(delegate)
        // The ended process no longer holds the file, so the new store may open it.
        @Suppress("UNCHECKED_CAST")
        val openFiles = Class.forName("androidx.datastore.core.SingleProcessDataStore").getDeclaredField("activeFiles")
            .apply { isAccessible = true }.get(null) as MutableSet<String>
        openFiles.remove(file().absolutePath)
        instance.set(delegate, null)
        try {
            return block()
        } finally {
            instance.set(delegate, running)
        }
    }

    /** The store's file, where the running process keeps it. */
    fun file() = AppServices.getAppContext().preferencesDataStoreFile(DataStores.NAME)
}
