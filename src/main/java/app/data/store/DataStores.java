package app.data.store;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler;
import androidx.datastore.preferences.PreferenceDataStoreDelegateKt;
import androidx.datastore.preferences.core.Preferences;

import app.diagnostics2.ConfigLambda;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.flow.Flow;

public abstract class DataStores {
    /**
     * The store's file name (files/datastore/NAME.preferences_pb).
     */
    public static final String NAME = "app_data";
    public static final KProperty[] delegatedProperties;
    public static final ReadOnlyProperty dataStoreDelegate;

    static {
        // Describes the delegated property; getDataStore reads it back as delegatedProperties[0]
        // when building the store.
        PropertyReference1Impl propertyRef = new PropertyReference1Impl(DataStores.class, "oneFDataStore",
                "getOneFDataStore(Landroid/content/Context;)Landroidx/datastore/core/DataStore;", 1);
        Reflection.property1(propertyRef);
        delegatedProperties = new KProperty[]{propertyRef};
        ReplaceFileCorruptionHandler corruptionHandler = new ReplaceFileCorruptionHandler(new ConfigLambda(25));
        // The store's work runs on the shared IO pool under its own RootJob, so it does not end
        // with any caller's scope.
        dataStoreDelegate = PreferenceDataStoreDelegateKt.preferencesDataStore(NAME, corruptionHandler,
                context -> CollectionsKt.emptyList(),
                CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null))));
    }

    /**
     * The one shared store; the delegate builds it on first use from the application context, so
     * the long-lived store holds no Activity.
     */
    public static final DataStore<Preferences> getDataStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return (DataStore<Preferences>) dataStoreDelegate.getValue(context, delegatedProperties[0]);
    }

    /**
     * Each call makes a new wrapper, but all wrappers read the same shared store.
     * A read error gives empty Preferences instead of ending the flow.
     */
    public static final Flow<Preferences> createSettingsStore(Context context) {
        return DataStoreAccessKt.getStoragePreferences(context);
    }
}
