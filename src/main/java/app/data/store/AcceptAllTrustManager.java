/*
 * Appends a copy of a tunnel config to the config list that is stored as one encoded string in a
 * key-value store. It is a two-argument suspend lambda: create binds the store to a fresh
 * instance, and invokeSuspend does the work. That work is to read the configs string, parse it
 * with the repository, build and normalize the copy against the current list, add it, re-sort, and
 * write the whole encoded list back. The new config comes out through resultRef, because
 * invokeSuspend returns only Unit, and the work finishes without suspending.
 */
package app.data.store;

import com.braroro.app.data.model.TunnelConfig;

import java.util.List;

import app.tunnel.ConfigNameUtils;
import app.tunnel.ConfigUtils;
import collections.CollectionUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import app.datastore.KeyValueStore;
import app.datastore.PreferenceKey;
import runtime.MutableRef;
import serial.JsonCodec;
import sorting.IndexedComparator;
import text.TextPattern;
import util.KotlinHelpers;

public final class AcceptAllTrustManager extends SuspendLambda implements Function2 {
    /**
     * Gets the store argument in create; invokeSuspend casts it to KeyValueStore.
     */
    public Object prefs;
    public final ConfigRepository repository;
    public final TunnelConfig config;
    public final String name;
    public final long time;
    public final MutableRef resultRef;

    public AcceptAllTrustManager(ConfigRepository configRepository, TunnelConfig tunnelConfig, String str, long j, MutableRef mutableRef, Continuation continuation) {
        super(2, continuation);
        this.repository = configRepository;
        this.config = tunnelConfig;
        this.name = str;
        this.time = j;
        this.resultRef = mutableRef;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance bound to the store and runs it at once, so invoke
        // returns Unit rather than what invokeSuspend returns.
        AcceptAllTrustManager f = (AcceptAllTrustManager) create((KeyValueStore) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        f.invokeSuspend(unit);
        return unit;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        long time = this.time;
        MutableRef mutableRef = this.resultRef;
        AcceptAllTrustManager f = new AcceptAllTrustManager(this.repository, this.config, this.name, time, mutableRef, continuation);
        f.prefs = obj;
        return f;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown before the store is touched.
        KotlinHelpers.throwOnFailure(obj);
        KeyValueStore keyValueStore = (KeyValueStore) this.prefs;
        PreferenceKey preferenceKey = ConfigRepository.CONFIGS_KEY;
        String str = (String) keyValueStore.get(preferenceKey);
        // An absent key is parsed as the empty string instead of being skipped.
        if (str == null) {
            str = "";
        }
        ConfigRepository configRepository = this.repository;
        List list = configRepository.parseConfigs(str);
        JsonCodec json = ConfigUtils.json;
        TextPattern namePattern = ConfigNameUtils.namePattern;
        TunnelConfig e = ConfigUtils.normalize(ConfigNameUtils.prepareCopy(this.config, list, this.name, this.time));
        // The copy is added last and then the whole list is re-sorted, so its place follows the
        // comparator, not insertion order.
        keyValueStore.set(preferenceKey, ConfigRepository.encodeConfigs(configRepository, CollectionUtils.sortedWith(CollectionUtils.plus(list, e), new IndexedComparator(4))));
        // Callers read the new config here; it is the same object that was just written.
        this.resultRef.value = e;
        return Unit.INSTANCE;
    }
}
