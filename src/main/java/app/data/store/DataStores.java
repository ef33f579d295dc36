package app.data.store;

import android.content.Context;

import java.util.List;

import concurrency.DispatcherHolder;
import concurrency.RootJob;
import concurrency.ScopeFactory;
import concurrency.TaskScope;
import delegates.DataStoreDelegate;
import delegates.DefaultMigrations;
import files.FileSystemProvider;
import flows.CatchingFlow;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;
import kotlinx.coroutines.flow.Flow;
import app.diagnostics2.ConfigLambda;
import runtime.CallableRef;
import runtime.PropertyRef;
import runtime.ReflectionHolder;
import scopes.ScopeImpl;
import storage.FileStorage;
import store.StoreHandle;
import store.StoreImpl;
import text.FileProducer;
import util.KotlinHelpers;
import workers.ComputeScheduler;
import workers.IoPool;

public abstract class DataStores {
    public static final KProperty[] delegatedProperties;
    public static final DataStoreDelegate dataStoreDelegate;

    static {
        // Describes the delegated property; getDataStore reads it back as delegatedProperties[0]
        // when building the store.
        PropertyRef propertyRef = new PropertyRef(CallableRef.noReceiver, DataStores.class, "oneFDataStore",
                "getOneFDataStore(Landroid/content/Context;)Landroidx/datastore/core/DataStore;");
        ReflectionHolder.factory.getClass();
        delegatedProperties = new KProperty[]{propertyRef};
        androidx.lifecycle.a0_2 corruptionHandler = new androidx.lifecycle.a0_2(23, new ConfigLambda(25));
        ComputeScheduler computeScheduler = DispatcherHolder.compute;
        IoPool ioPool = IoPool.shared;
        RootJob rootJob = new RootJob();
        ioPool.getClass();
        // The store's work runs on the shared IO pool under its own RootJob, so it does not end
        // with any caller's scope.
        ScopeImpl scope = ScopeFactory.create(KotlinHelpers.plus(ioPool, rootJob));
        dataStoreDelegate = new DataStoreDelegate(corruptionHandler, DefaultMigrations.instance, scope);
    }

    /**
     * Lazily builds one shared store. The fast path reads instance without locking; the recheck
     * under the lock stops two racing threads from both building one.
     */
    public static final androidx.lifecycle.a0_2 getDataStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        DataStoreDelegate delegate = dataStoreDelegate;
        KProperty property = delegatedProperties[0];
        delegate.getClass();
        Intrinsics.checkNotNullParameter(property, "property");
        androidx.lifecycle.a0_2 instance = delegate.instance;
        if (instance == null) {
            androidx.lifecycle.a0_2 created;
            // Lazily creates the single store instance under the delegate's lock
            synchronized (delegate.lock) {
                if (delegate.instance == null) {
                    // The application context is used, so the long-lived store holds no Activity.
                    Context applicationContext = context.getApplicationContext();
                    androidx.lifecycle.a0_2 handler = delegate.corruptionHandler;
                    Function1 produceMigrations = delegate.produceMigrations;
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                    // Migrations are produced once, when the store is first built.
                    List migrations = (List) produceMigrations.invoke(applicationContext);
                    TaskScope taskScope = delegate.scope;
                    FileProducer produceFile = new FileProducer(applicationContext, 1, delegate);
                    Intrinsics.checkNotNullParameter(migrations, "migrations");
                    FileStorage fileStorage = new FileStorage(FileSystemProvider.system,
                            new androidx.lifecycle.n0_2(4, produceFile));
                    // The migrations become the store's only init task.
                    List initTasks = KotlinHelpers.listOf(new androidx.lifecycle.c0_2(migrations, null, 4));
                    StoreImpl dataStore = new StoreImpl(fileStorage, initTasks, handler, taskScope);
                    androidx.lifecycle.a0_2 wrapped = new androidx.lifecycle.a0_2(24, dataStore);
                    delegate.instance = new androidx.lifecycle.a0_2(24, wrapped);
                }
                created = delegate.instance;
                // The block above always leaves instance set, so this check only asserts that.
                Intrinsics.checkNotNull(created);
            }
            return created;
        }
        return instance;
    }

    /**
     * Each call makes a new wrapper, but all wrappers read the same shared store.
     */
    public static final CatchingFlow createSettingsStore(Context context) {
        Flow data = ((StoreHandle) getDataStore(context).h).data();
        FlowErrorHandler errorHandler = new FlowErrorHandler(3, null, 1);
        return new CatchingFlow(data, errorHandler);
    }
}
