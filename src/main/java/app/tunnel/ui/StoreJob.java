/*
 * Runs one of ten persistence and export jobs as a coroutine body, chosen by switching_field.
 * Kinds 0 and 9 write an export file to downloads, kind 1 closes a relay and its connection
 * handles, and kinds 2 to 8 rewrite one entry of a MutablePreferences receiver: configs,
 * load-balance groups, payload templates, the payload draft or session history. Callers fill arg1,
 * arg2 and, for the file kinds, a Context in receiver. create copies these into a fresh instance
 * bound to a continuation, and for kinds 1 to 8 it stores the scope or preferences it is given as
 * receiver. Each list kind reads the stored string, drops entries whose id matches, appends the
 * new item if there is one, and writes the re-encoded list back.
 */
package app.tunnel.ui;

import android.content.Context;

import app.AppServices;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.LoadBalanceGroupEnvelope;
import com.braroro.app.data.model.PayloadDraft;
import com.braroro.app.data.model.PayloadTemplate;
import com.braroro.app.data.model.PayloadTemplateEnvelope;
import com.braroro.app.data.model.SessionHistoryEntry;
import com.braroro.app.data.model.SessionHistoryEnvelope;
import com.braroro.app.data.model.TunnelConfig;
import app.ui.config.BackupFile;
import app.ui.config.ConfigFile;
import app.ui.config.ConfigFragment;
import app.ui.config.ExportFile;
import app.config.SecurityCheckException;
import sorting.ListComparator;
import app.data.store.ConfigRepository;
import app.data.store.LoadBalanceRepository;
import app.data.store.PayloadTemplateStore;
import app.data.store.SessionHistoryRepository;
import app.tunnel.BackupEnvelope;
import app.tunnel.ConfigUtils;
import app.tunnel.ConnectionHandle;
import app.tunnel.LoadBalanceRelay;
import app.tunnel.SortOrderComparator;
import app.util.AndroidUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

// Each kind is a separate coroutine body sharing this class.
public final class StoreJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * First argument, typed by kind: the PendingFileExport, handle list, repository or store, or
     * ExportFile that the body works on.
     */
    public final Object arg1;
    /**
     * Second argument, typed by kind: export bytes, relay, the item to upsert, the id to delete,
     * or the ConfigFragment.
     */
    public final Object arg2;
    /**
     * Holds the Context for kinds 0 and 9, which is fixed at construction; for kinds 1 to 8 create
     * replaces it with the coroutine scope or MutablePreferences passed in.
     */
    public Object receiver;
    /**
     * Body selector from 0 to 9; any value above 8 falls into the default branches, which expect
     * an ExportFile in arg1.
     */
    public final int switching_field;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each branch builds a fresh instance through create, so a StoreJob can be invoked more
        // than once without sharing receiver state between runs.
        switch (this.switching_field) {
            case 1:
                // Kind 1 and the default take a kotlinx.coroutines.CoroutineScope receiver, while kinds 2 to 8 take androidx.datastore.preferences.core.MutablePreferences.
                // Only the default returns l's own result; the others return unit.
                StoreJob storeJob = (StoreJob) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                storeJob.invokeSuspend(unit);
                return unit;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                StoreJob storeJob2 = (StoreJob) create((androidx.datastore.preferences.core.MutablePreferences) obj, (kotlin.coroutines.Continuation) obj2);
                kotlin.Unit unit2 = kotlin.Unit.INSTANCE;
                storeJob2.invokeSuspend(unit2);
                return unit2;
            default:
                return ((StoreJob) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation resumableContinuation) {
        switch (this.switching_field) {
            case 0:
                return new StoreJob((Context) this.receiver, (PendingFileExport) this.arg1, (byte[]) this.arg2, resumableContinuation);
            case 1:
                StoreJob storeJob = new StoreJob((ArrayList) this.arg1, (LoadBalanceRelay) this.arg2, resumableContinuation, 1);
                storeJob.receiver = obj;
                return storeJob;
            case 2:
                StoreJob storeJob2 = new StoreJob((ConfigRepository) this.arg1, (TunnelConfig) this.arg2, resumableContinuation, 2);
                storeJob2.receiver = obj;
                return storeJob2;
            case 3:
                StoreJob storeJob3 = new StoreJob((LoadBalanceRepository) this.arg1, (String) this.arg2, resumableContinuation, 3);
                storeJob3.receiver = obj;
                return storeJob3;
            case 4:
                StoreJob storeJob4 = new StoreJob((LoadBalanceRepository) this.arg1, (LoadBalanceGroup) this.arg2, resumableContinuation, 4);
                storeJob4.receiver = obj;
                return storeJob4;
            case 5:
                StoreJob storeJob5 = new StoreJob((PayloadTemplateStore) this.arg1, (String) this.arg2, resumableContinuation, 5);
                storeJob5.receiver = obj;
                return storeJob5;
            case 6:
                StoreJob storeJob6 = new StoreJob((PayloadTemplateStore) this.arg1, (PayloadTemplate) this.arg2, resumableContinuation, 6);
                storeJob6.receiver = obj;
                return storeJob6;
            case 7:
                StoreJob storeJob7 = new StoreJob((PayloadTemplateStore) this.arg1, (PayloadDraft) this.arg2, resumableContinuation, 7);
                storeJob7.receiver = obj;
                return storeJob7;
            case 8:
                StoreJob storeJob8 = new StoreJob((SessionHistoryRepository) this.arg1, (SessionHistoryEntry) this.arg2, resumableContinuation, 8);
                storeJob8.receiver = obj;
                return storeJob8;
            default:
                return new StoreJob((ExportFile) this.arg1, (ConfigFragment) this.arg2, (Context) this.receiver, resumableContinuation);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            Object obj2;
            int iSwitching_field = this.switching_field;
            Object obj3 = this.arg2;
            Object obj4 = this.arg1;
            // Fallback for an absent preference: each store kind hands "" to its parser when the
            // key is missing, and kind 9 overwrites this value with the encoded export text.
            String str = "";
            switch (iSwitching_field) {
                case 0:
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    Context context = (Context) this.receiver;
                    kotlin.jvm.internal.Intrinsics.checkNotNull(context);
                    // The fixed MIME type here differs from kind 9, which takes its MIME type from
                    // the ExportFile.
                    return AndroidUtils.saveDownloadFile(context, ((PendingFileExport) obj4).fileName, "application/x-1ftunnel-config", (byte[]) obj3);
                case 1:
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) this.receiver;
                    LoadBalanceRelay loadBalanceRelay = (LoadBalanceRelay) obj3;
                    // The relay is closed before the handles; a null relay is skipped and the
                    // handles are still closed.
                    if (loadBalanceRelay != null) {
                        try {
                            loadBalanceRelay.close();
                        } catch (Throwable th) {
                            app.ui.binding.ResultUtils.createFailure(th);
                        }
                    }
                    Iterator it = ((ArrayList) obj4).iterator();
                    while (it.hasNext()) {
                        // Each close sits in its own try, so one failing handle does not stop the
                        // rest from closing; the failure is wrapped and then discarded.
                        try {
                            ((ConnectionHandle) it.next()).close();
                        } catch (Throwable th2) {
                            app.ui.binding.ResultUtils.createFailure(th2);
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                case 2:
                    TunnelConfig tunnelConfig = (TunnelConfig) obj3;
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore = (androidx.datastore.preferences.core.MutablePreferences) this.receiver;
                    ConfigRepository configRepository = (ConfigRepository) obj4;
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey = ConfigRepository.CONFIGS_KEY;
                    // Upsert by id. For example, with stored [A(id 1), B(id 2)] and a new A' with
                    // id 1, the filter keeps [B], the append gives [B, A'], and ListComparator(3)
                    // sets the final order.
                    String str2 = (String) keyValueStore.get(preferenceKey);
                    if (str2 != null) {
                        str = str2;
                    }
                    Iterable configs = configRepository.loadConfigs(str);
                    TunnelConfig config = tunnelConfig;
                    ArrayList arrayList = new ArrayList();
                    for (Object obj5 : configs) {
                        TunnelConfig tunnelConfig2 = (TunnelConfig) obj5;
                        if (!kotlin.jvm.internal.Intrinsics.areEqual(tunnelConfig2.getId(), config.getId())) {
                            arrayList.add(obj5);
                        }
                    }
                    // Appending after the filter guarantees exactly one config per id, even if the
                    // stored list held several with the new config's id.
                    keyValueStore.set(preferenceKey, ConfigRepository.encodeConfigs(configRepository, kotlin.collections.CollectionsKt.sortedWith((Iterable) kotlin.collections.CollectionsKt.plus((java.util.Collection) arrayList, config), new ListComparator(3))));
                    return kotlin.Unit.INSTANCE;
                case 3:
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey2 = LoadBalanceRepository.GROUPS_KEY;
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore2 = (androidx.datastore.preferences.core.MutablePreferences) this.receiver;
                    LoadBalanceRepository loadBalanceRepository = (LoadBalanceRepository) obj4;
                    String str3 = (String) keyValueStore2.get(preferenceKey2);
                    if (str3 != null) {
                        str = str3;
                    }
                    // Delete by id: no sorting here, so the remaining groups keep their decoded
                    // order, and an unknown id rewrites the same list re-encoded.
                    Iterable groups = LoadBalanceRepository.decodeGroups(loadBalanceRepository, str);
                    String str4 = (String) obj3;
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj6 : groups) {
                        LoadBalanceGroup loadBalanceGroup = (LoadBalanceGroup) obj6;
                        if (!kotlin.jvm.internal.Intrinsics.areEqual(loadBalanceGroup.getId(), str4)) {
                            arrayList2.add(obj6);
                        }
                    }
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore3 = keyValueStore2;
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey3 = preferenceKey2;
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore4 = keyValueStore3;
                    // The same JSON codec from ConfigUtils is used to write the envelope, so it
                    // matches what decodeGroups reads back.
                    keyValueStore4.set(preferenceKey3, ConfigUtils.INSTANCE.getDecoder().encodeToString(LoadBalanceGroupEnvelope.Companion.serializer(), new LoadBalanceGroupEnvelope(arrayList2)));
                    return kotlin.Unit.INSTANCE;
                case 4:
                    LoadBalanceGroup loadBalanceGroup2 = (LoadBalanceGroup) obj3;
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey4 = LoadBalanceRepository.GROUPS_KEY;
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore5 = (androidx.datastore.preferences.core.MutablePreferences) this.receiver;
                    LoadBalanceRepository loadBalanceRepository2 = (LoadBalanceRepository) obj4;
                    String str5 = (String) keyValueStore5.get(preferenceKey4);
                    if (str5 != null) {
                        str = str5;
                    }
                    // Upsert of a group: the old copy with the same id is removed, the new one is
                    // appended, and the whole list is re-sorted with ListComparator(6).
                    Iterable groups2 = LoadBalanceRepository.decodeGroups(loadBalanceRepository2, str);
                    LoadBalanceGroup loadBalanceGroup3 = loadBalanceGroup2;
                    ArrayList arrayList3 = new ArrayList();
                    for (Object obj7 : groups2) {
                        LoadBalanceGroup loadBalanceGroup4 = (LoadBalanceGroup) obj7;
                        if (!kotlin.jvm.internal.Intrinsics.areEqual(loadBalanceGroup4.getId(), loadBalanceGroup3.getId())) {
                            arrayList3.add(obj7);
                        }
                    }
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore6 = keyValueStore5;
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey5 = preferenceKey4;
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore7 = keyValueStore6;
                    keyValueStore7.set(preferenceKey5, ConfigUtils.INSTANCE.getDecoder().encodeToString(LoadBalanceGroupEnvelope.Companion.serializer(), new LoadBalanceGroupEnvelope(kotlin.collections.CollectionsKt.sortedWith((Iterable) kotlin.collections.CollectionsKt.plus((java.util.Collection) arrayList3, loadBalanceGroup3), new ListComparator(6)))));
                    return kotlin.Unit.INSTANCE;
                case 5:
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey6 = PayloadTemplateStore.templatesKey;
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore8 = (androidx.datastore.preferences.core.MutablePreferences) this.receiver;
                    PayloadTemplateStore payloadTemplateStore = (PayloadTemplateStore) obj4;
                    String str6 = (String) keyValueStore8.get(preferenceKey6);
                    if (str6 != null) {
                        str = str6;
                    }
                    // Deletes a template by id, then re-encodes the remainder and passes the JSON
                    // through encryptPayload before storing it under templatesKey.
                    Iterable templates = PayloadTemplateStore.parseTemplates(payloadTemplateStore, str);
                    kotlinx.serialization.json.Json jsonCodec = ConfigUtils.INSTANCE.getDecoder();
                    String str7 = (String) obj3;
                    ArrayList arrayList4 = new ArrayList();
                    for (Object obj8 : templates) {
                        PayloadTemplate payloadTemplate = (PayloadTemplate) obj8;
                        if (!kotlin.jvm.internal.Intrinsics.areEqual(payloadTemplate.getId(), str7)) {
                            arrayList4.add(obj8);
                        }
                    }
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore9 = keyValueStore8;
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey7 = preferenceKey6;
                    jsonCodec.getClass();
                    keyValueStore9.set(preferenceKey7, PayloadTemplateStore.encryptPayload(payloadTemplateStore, jsonCodec.encodeToString(PayloadTemplateEnvelope.Companion.serializer(), new PayloadTemplateEnvelope(arrayList4))));
                    return kotlin.Unit.INSTANCE;
                case 6:
                    PayloadTemplate payloadTemplate2 = (PayloadTemplate) obj3;
                    PayloadTemplateStore payloadTemplateStore2 = (PayloadTemplateStore) obj4;
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey8 = PayloadTemplateStore.templatesKey;
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore10 = (androidx.datastore.preferences.core.MutablePreferences) this.receiver;
                    // A parse failure other than SecurityCheckException falls back to an empty
                    // list, so a stored value that cannot be read is replaced by a list holding
                    // only the new template; SecurityCheckException still propagates.
                    try {
                        if (false) {
                            throw (SecurityCheckException) null;
                        }
                        String str8 = (String) keyValueStore10.get(preferenceKey8);
                        if (str8 != null) {
                            str = str8;
                        }
                        obj2 = PayloadTemplateStore.parseTemplates(payloadTemplateStore2, str);
                    } catch (SecurityCheckException e) {
                        throw e;
                    } catch (Exception unused2) {
                        obj2 = kotlin.collections.CollectionsKt.emptyList();
                    }
                    PayloadTemplate payloadTemplate3 = payloadTemplate2;
                    ArrayList arrayList5 = new ArrayList();
                    for (Object obj9 : (Iterable) obj2) {
                        PayloadTemplate payloadTemplate4 = (PayloadTemplate) obj9;
                        if (!kotlin.jvm.internal.Intrinsics.areEqual(payloadTemplate4.getId(), payloadTemplate3.getId())) {
                            arrayList5.add(obj9);
                        }
                    }
                    // Keeps the last 30 after appending, so the oldest entries go first. For
                    // example, 30 stored templates plus a new id give 31, and the first one is
                    // dropped. Re-saving an existing id moves it to the end without growing the
                    // list.
                    List listTakeLast = kotlin.collections.CollectionsKt.takeLast(kotlin.collections.CollectionsKt.plus((java.util.Collection) arrayList5, payloadTemplate3), 30);
                    kotlinx.serialization.json.Json jsonCodec2 = ConfigUtils.INSTANCE.getDecoder();
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore11 = keyValueStore10;
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey9 = preferenceKey8;
                    jsonCodec2.getClass();
                    keyValueStore11.set(preferenceKey9, PayloadTemplateStore.encryptPayload(payloadTemplateStore2, jsonCodec2.encodeToString(PayloadTemplateEnvelope.Companion.serializer(), new PayloadTemplateEnvelope(listTakeLast))));
                    return kotlin.Unit.INSTANCE;
                case 7:
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore12 = (androidx.datastore.preferences.core.MutablePreferences) this.receiver;
                    PayloadTemplateStore payloadTemplateStore3 = (PayloadTemplateStore) obj4;
                    kotlinx.serialization.json.Json jsonCodec3 = ConfigUtils.INSTANCE.getDecoder();
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore13 = keyValueStore12;
                    jsonCodec3.getClass();
                    // The draft is written whole under draftKey with no read first, so each call
                    // replaces the previous draft.
                    keyValueStore13.set(PayloadTemplateStore.draftKey, PayloadTemplateStore.encryptPayload(payloadTemplateStore3, jsonCodec3.encodeToString(PayloadDraft.Companion.serializer(), (PayloadDraft) obj3)));
                    return kotlin.Unit.INSTANCE;
                case 8:
                    SessionHistoryEntry sessionHistoryEntry = (SessionHistoryEntry) obj3;
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey10 = SessionHistoryRepository.sessionHistoryKey;
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore14 = (androidx.datastore.preferences.core.MutablePreferences) this.receiver;
                    SessionHistoryRepository sessionHistoryRepository = (SessionHistoryRepository) obj4;
                    String str9 = (String) keyValueStore14.get(preferenceKey10);
                    if (str9 != null) {
                        str = str9;
                    }
                    // Session upsert: the entry with the same id is replaced, the list is sorted
                    // with SortOrderComparator(4), and take keeps the first 30 in that order,
                    // unlike the takeLast used for templates.
                    Iterable entries = SessionHistoryRepository.parseEntries(sessionHistoryRepository, str);
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entries, "entries");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sessionHistoryEntry, "updated");
                    SessionHistoryEntry session = sessionHistoryEntry;
                    ArrayList arrayList6 = new ArrayList();
                    for (Object obj10 : entries) {
                        SessionHistoryEntry sessionHistoryEntry2 = (SessionHistoryEntry) obj10;
                        if (!kotlin.jvm.internal.Intrinsics.areEqual(sessionHistoryEntry2.getId(), session.getId())) {
                            arrayList6.add(obj10);
                        }
                    }
                    List listTakeLast2 = kotlin.collections.CollectionsKt.take((Iterable) kotlin.collections.CollectionsKt.sortedWith((Iterable) kotlin.collections.CollectionsKt.plus((java.util.Collection) arrayList6, session), new SortOrderComparator(4)), 30);
                    kotlinx.serialization.json.Json jsonCodec4 = ConfigUtils.INSTANCE.getDecoder();
                    androidx.datastore.preferences.core.MutablePreferences keyValueStore15 = keyValueStore14;
                    androidx.datastore.preferences.core.Preferences.Key preferenceKey11 = preferenceKey10;
                    jsonCodec4.getClass();
                    // Unlike kinds 5 to 7, the history JSON is stored as is, without
                    // encryptPayload.
                    keyValueStore15.set(preferenceKey11, jsonCodec4.encodeToString(SessionHistoryEnvelope.Companion.serializer(), new SessionHistoryEnvelope(listTakeLast2)));
                    return kotlin.Unit.INSTANCE;
                default:
                    app.ui.binding.ResultUtils.throwOnFailure(obj);
                    ExportFile exportFile = (ExportFile) obj4;
                    // A single config export keeps its locked flag and password in the encoded
                    // link; any ExportFile that is neither ConfigFile nor BackupFile fails with
                    // NoWhenBranchMatchedException.
                    if (exportFile instanceof ConfigFile) {
                        ConfigRepository configRepository2 = AppServices.getConfigRepository();
                        ConfigFile configFile = (ConfigFile) exportFile;
                        str = configRepository2.linkCodec.encode(configFile.config, configFile.locked, configFile.password);
                    } else {
                        if (!(exportFile instanceof BackupFile)) {
                            throw new kotlin.NoWhenBranchMatchedException();
                        }
                        ConfigRepository configRepository3 = AppServices.getConfigRepository();
                        Iterable iterable = ((BackupFile) exportFile).configs;
                        // Deduplicates by id and keeps the first occurrence: configs with ids [a,
                        // b, a] become [a, b].
                        HashSet hashSet = new HashSet();
                        ArrayList arrayList7 = new ArrayList();
                        for (Object obj11 : iterable) {
                            TunnelConfig tunnelConfig3 = (TunnelConfig) obj11;
                            if (hashSet.add(tunnelConfig3.getId())) {
                                arrayList7.add(obj11);
                            }
                        }
                        if (!arrayList7.isEmpty()) {
                            Iterator it2 = arrayList7.iterator();
                            while (it2.hasNext()) {
                                TunnelConfig tunnelConfig4 = (TunnelConfig) it2.next();
                                // Runs before the count checks, so any locked config or one with
                                // field locks rejects the whole backup, even a list that is also
                                // too large.
                                if (tunnelConfig4.getLocked() || tunnelConfig4.effectiveFieldLocks().isNotEmpty()) {
                                    throw new IllegalArgumentException("Protected configs cannot be backed up.");
                                }
                            }
                        }
                        List list = arrayList7;
                        ArrayList arrayList8 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10));
                        Iterator it3 = list.iterator();
                        while (it3.hasNext()) {
                            TunnelConfig tunnelConfig5 = (TunnelConfig) it3.next();
                            // Every link is encoded with a null password; since locked configs
                            // were rejected above, the locked flag passed here is false.
                            arrayList8.add(configRepository3.linkCodec.encode(tunnelConfig5, tunnelConfig5.getLocked(), null));
                        }
                        long jCurrentTimeMillis = System.currentTimeMillis();
                        ArrayList raw = arrayList8;
                        // An empty selection, or one left empty after deduplication, is rejected
                        // here; more than 2000 distinct configs is rejected next.
                        if (raw.isEmpty()) {
                            throw new IllegalArgumentException("Choose at least one config to back up.");
                        }
                        if (raw.size() > 2000) {
                            throw new IllegalArgumentException("Too many configs in one backup.");
                        }
                        if (!raw.isEmpty()) {
                            Iterator it4 = raw.iterator();
                            while (it4.hasNext()) {
                                String link = (String) it4.next();
                                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(link, "raw");
                                String strTrim = kotlin.text.StringsKt.trim((CharSequence) link).toString();
                                // Each link, once trimmed, must start with one of the four
                                // accepted prefixes, either bare or in URI form; any other link
                                // aborts the backup.
                                if (!kotlin.text.StringsKt.startsWith(strTrim, "1FTnl.", false) && !kotlin.text.StringsKt.startsWith(strTrim, "1ftunnel://1FTnl/", false) && !kotlin.text.StringsKt.startsWith(strTrim, "1FT1.", false) && !kotlin.text.StringsKt.startsWith(strTrim, "1ftunnel://1FT1/", false)) {
                                    throw new IllegalArgumentException("Backup contains an invalid config.");
                                }
                            }
                        }
                        kotlinx.serialization.json.Json jsonCodec5 = ConfigUtils.INSTANCE.getDecoder();
                        // The timestamp taken before validation is stored with the links in the
                        // envelope.
                        BackupEnvelope backupEnvelope = new BackupEnvelope(jCurrentTimeMillis, raw);
                        jsonCodec5.getClass();
                        str = jsonCodec5.encodeToString(BackupEnvelope.Companion.serializer(), backupEnvelope);
                        // The size check runs on the serialized JSON only for backups;
                        // single-config links skip it.
                        ConfigUtils.INSTANCE.checkConfigSize(str);
                    }
                    Charset charset = kotlin.text.Charsets.UTF_8;
                    // The text is written as UTF-8 bytes, and this array is the buffer that the
                    // finally block zeroes after the save, whether the save returns or throws.
                    byte[] bytes = str.getBytes(charset);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    try {
                        // The Context comes from construction, not from create's obj, so it must
                        // be non-null when the job is built.
                        Context context2 = (Context) this.receiver;
                        kotlin.jvm.internal.Intrinsics.checkNotNull(context2);
                        return AndroidUtils.saveDownloadFile(context2, exportFile.getFileName(), exportFile.getMimeType(), bytes);
                    } finally {
                        // Wipe the serialized configs from memory once written.
                        java.util.Arrays.fill(bytes, (byte) 0);
                    }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, is rethrown unchanged rather than wrapped, so
            // callers see the original exception type.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds kind 0; receiver holds the Context that create later carries over.
     */
    public StoreJob(Context context, PendingFileExport pendingFileExport, byte[] bArr, kotlin.coroutines.Continuation resumableContinuation) {
        super(2, resumableContinuation);
        this.switching_field = 0;
        this.receiver = context;
        this.arg1 = pendingFileExport;
        this.arg2 = bArr;
    }

    public StoreJob(Context context, PendingFileExport pendingFileExport, byte[] bArr) {
        this(context, pendingFileExport, bArr, null);
    }

    public StoreJob(ExportFile exportFile, ConfigFragment configFragment, Context context) {
        this(exportFile, configFragment, context, null);
    }

    /** Runs kinds 0 and 9 at once: their bodies have no suspension point and return the file name. */
    public final Object run() {
        return invokeSuspend(kotlin.Unit.INSTANCE);
    }

    /**
     * Used for kinds 1 to 8; receiver stays unset until create assigns it.
     */
    public StoreJob(Object obj, Object obj2, kotlin.coroutines.Continuation resumableContinuation, int i) {
        super(2, resumableContinuation);
        this.switching_field = i;
        this.arg1 = obj;
        this.arg2 = obj2;
    }

    /**
     * Builds kind 9; the ConfigFragment in arg2 is carried through create but never read by the
     * body.
     */
    public StoreJob(ExportFile exportFile, ConfigFragment configFragment, Context context, kotlin.coroutines.Continuation resumableContinuation) {
        super(2, resumableContinuation);
        this.switching_field = 9;
        this.arg1 = exportFile;
        this.arg2 = configFragment;
        this.receiver = context;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
