/*
 * Holds the app's shared service objects in static fields; init builds them once from the
 * application context, and getters read them, throwing UninitializedPropertyAccessException while
 * a field is unset. init builds them in dependency order: first the status log and storage paths,
 * then settings, two SecureStore instances and the config and template repositories, then the
 * tunnel manager, LAN sharer and load balancer, which share appScope and one connection limit, and
 * last the session manager. Several jobs are launched on appScope during init and run alongside
 * the remaining steps.
 */
package app;

import android.content.Context;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.a0_2;
import androidx.lifecycle.c0_2;

import app.config.IntegrityChecker;
import app.config.SecureStore;
import app.config.TunnelConfigCodec;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.ui.binding.ResultUtils;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import app.diagnostics2.ConfigLambda;

import kotlin.Result;

import app.data.store.AppPaths;
import app.data.store.ConfigRepository;
import app.data.store.LoadBalanceGroupLoader;
import app.data.store.LoadBalanceRepository;
import app.data.store.PayloadTemplateStore;
import app.data.store.SessionHistoryRepository;
import app.data.store.SettingsRepository;
import app.data.store.SettingsStore;
import app.data.store.UiStateStore;

import app.tunnel.LoadBalancer2;
import app.tunnel.SessionManager;
import app.tunnel.TunnelHelpers;
import app.tunnel.TunnelManager;
import app.tunnel.TunnelSharer;
import app.tunnel.TunnelState;
import app.tunnel.TunnelStatusLog;

import com.braroro.app.MainActivity;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.StateFlow;

import app.share.BackgroundTask;


public abstract class AppServices {
    public static TunnelStatusLog logManager;
    /**
     * Set only once every service up to the session manager is built, so a repeat init call
     * returns at once. An init that throws before that point leaves it false, and the next call
     * starts again from the first step.
     */
    public static boolean initialized;
    public static SettingsStore localSettings;
    public static SettingsStore lanClientSettings;
    public static IntegrityChecker runtimeIntegrity;
    public static ConfigRepository configRepository;
    public static PayloadTemplateStore payloadTemplateRepository;
    public static TunnelManager tunnelManager;
    public static TunnelSharer lanShareManager;
    public static LoadBalanceRepository loadBalanceGroupRepository;
    public static LoadBalanceGroupLoader tunnelRepository;
    public static LoadBalancer2 loadBalanceManager;
    public static SettingsRepository settingsRepository;
    public static SessionHistoryRepository sessionHistoryRepository;
    public static UiStateStore uiStateStore;
    public static a0_2 tunnelSessionStore;
    /** The tunnel's state, which the main screen's header follows. */
    public static StateFlow<TunnelState> connectionState;
    /**
     * Always the application context, assigned first in init; read it through getAppContext, which
     * throws instead of returning null before init.
     */
    public static Context appContext;
    /**
     * Built at class load with its own SupervisorJob on the default dispatcher, so it exists before
     * init runs.
     */
    public static final CoroutineScope appScope;

    static {
        // The SupervisorJob keeps one failed child job from cancelling the other jobs launched in
        // this scope.
        appScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
    }

    /**
     * The throw null line is never reached, because the helper always throws.
     */
    public static Context getAppContext() {
        Context context = appContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            throw null;
        }
        return context;
    }

    /**
     * Does nothing after a successful run. Each step that needs an earlier service reads it
     * through its getter, so moving a step before the service it reads makes init throw
     * UninitializedPropertyAccessException.
     */
    public static void init(Context context) {
        Object baseDir;
        if (!initialized) {
            // The application context lives as long as the process, so holding it in a static
            // field does not keep an activity alive.
            appContext = context.getApplicationContext();
            logManager = new TunnelStatusLog();
            Context pathsContext = getAppContext();
            // pathsProvider is built before the try, so AppPaths.fileFactory is set even when the
            // base directory lookup fails.
            ConfigLambda pathsProvider = new ConfigLambda(5);

            try {
                Context applicationContext = pathsContext.getApplicationContext();
                baseDir = ResultUtils.baseDirFor(applicationContext);
            } catch (Throwable error) {
                baseDir = ResultUtils.createFailure(error);
            }

            // Any Throwable from computing the base directory becomes a Result failure and then
            // null, so init goes on with AppPaths.baseDir set to null instead of failing.
            if (baseDir instanceof Result.Failure) {
                baseDir = null;
            }

            AppPaths.baseDir = (File) baseDir;
            AppPaths.fileFactory = pathsProvider;
            Context settingsContext = getAppContext();
            settingsRepository = new SettingsRepository(settingsContext);
            CoroutineScope scope = appScope;
            // Launched with default start on appScope's default dispatcher, so the job runs
            // alongside the remaining steps and init does not wait for it; the same holds for the
            // launches below.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new BackgroundTask(2, null, 2));
            Context localContext = getAppContext();
            localSettings = new SettingsStore(localContext);
            ConfigLambda keyProvider = new ConfigLambda(6);
            // keyProvider is shared with the LAN client store below, and the two SecureStore
            // instances differ only in the name string passed.
            SecureStore configStore = new SecureStore("braroro_config_key_v1", keyProvider);
            Context integrityContext = getAppContext();
            runtimeIntegrity = new IntegrityChecker(integrityContext);
            Context configContext = getAppContext();
            // runtimeIntegrity must already be assigned, because getRuntimeIntegrity throws until
            // it is.
            TunnelConfigCodec codec = new TunnelConfigCodec(getRuntimeIntegrity());
            configRepository = new ConfigRepository(configContext, configStore, codec);
            // Launched only after configRepository is assigned; the next SecureMigration job, with
            // final argument 1, likewise comes after payloadTemplateRepository.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new SecureMigration(2, null, 0));
            Context templateContext = getAppContext();
            PayloadTemplateStore templateStore = new PayloadTemplateStore(templateContext, configStore);
            payloadTemplateRepository = templateStore;
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new SecureMigration(2, null, 1));
            Context sessionStoreContext = getAppContext();
            tunnelSessionStore = new a0_2(sessionStoreContext, 25);
            Context uiContext = getAppContext();
            uiStateStore = new UiStateStore(uiContext);
            Context lanContext = getAppContext();
            SecureStore lanStore = new SecureStore("braroro_lan_client_key_v1", keyProvider);
            lanClientSettings = new SettingsStore(lanContext, lanStore);
            TunnelStatusLog tunnelLog = getLogManager();
            tunnelManager = new TunnelManager(tunnelLog, scope);
            // connectionState is the tunnel manager's own state flow, so it exists only after
            // tunnelManager is built.
            connectionState = tunnelManager.getState();
            Context limitContext = getAppContext();
            Number cachedValue = TunnelHelpers.cachedValue;
            int concurrencyLimit;
            // The limit is worked out once per process. A value cached in
            // TunnelHelpers.cachedValue is reused; otherwise the limit is computed and cached, and
            // the fallback is cached too. For example, when recommendedConnectionLimit throws, 256
            // is stored, and every later init reads 256 without trying the lookup again.
            if (cachedValue != null) {
                concurrencyLimit = cachedValue.intValue();
            } else {
                Object res;

                try {
                    res = TunnelHelpers.recommendedConnectionLimit(limitContext);
                } catch (Throwable error) {
                    res = ResultUtils.createFailure(error);
                }

                // fall back to 256 when the limit could not be determined
                if (res instanceof Result.Failure) {
                    res = 256;
                }

                concurrencyLimit = ((Number) res).intValue();
                cachedValue = concurrencyLimit;
                TunnelHelpers.cachedValue = (Integer) cachedValue;
            }

            TunnelManager sharedTunnels = getTunnelManager();
            TunnelStatusLog shareLog = getLogManager();
            CoroutineScope shareScope = appScope;
            // The sharer and the load balancer below get the same limit and the same appScope.
            lanShareManager = new TunnelSharer(sharedTunnels, shareLog, shareScope, concurrencyLimit);
            Context groupContext = getAppContext();
            loadBalanceGroupRepository = new LoadBalanceRepository(groupContext);
            ConfigRepository groupConfigs = getConfigRepository();
            LoadBalanceRepository groups = getLoadBalanceGroupRepository();
            // Built after both repositories it takes are assigned, since their getters would throw
            // otherwise.
            tunnelRepository = new LoadBalanceGroupLoader(groupConfigs, groups);
            TunnelStatusLog balancerLog = getLogManager();
            loadBalanceManager = new LoadBalancer2(balancerLog, shareScope, concurrencyLimit);
            Context historyContext = getAppContext();
            sessionHistoryRepository = new SessionHistoryRepository(historyContext);
            Context sessionContext = getAppContext();
            TunnelManager sessionTunnels = getTunnelManager();
            ConfigRepository sessionConfigs = getConfigRepository();
            SessionHistoryRepository history = sessionHistoryRepository;
            // sessionHistoryRepository was assigned just above, so in this sequence the throwing
            // branch is not taken.
            if (history != null) {
                TunnelStatusLog sessionLog = getLogManager();
                SessionManager sessionManager = new SessionManager(sessionContext, sessionTunnels, sessionConfigs, history, shareScope, sessionLog);
                // initialized turns true once the session manager exists, before its job is
                // launched.
                initialized = true;
                // The job starts only while stateFlow is still null, and the returned Job is
                // stored there, so one SessionManager gets at most one such job.
                if (sessionManager.stateFlow == null) {
                    sessionManager.stateFlow = BuildersKt.launch(shareScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new c0_2(sessionManager, null, 14));
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("sessionHistoryRepository");
                throw null;
            }
        }
    }

    /**
     * Runs once per fresh start of the main screen: the language prompt, shown once per version.
     */
    public static void onMainScreenStarted(MainActivity activity) {
        // The lifecycle scope cancels this job when the activity is destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new c0_2(activity, null, 11));
    }

    /**
     * This getter and each one below return the field if init has set it, and otherwise throw
     * UninitializedPropertyAccessException naming that field; none of them runs init.
     */
    public static TunnelStatusLog getLogManager() {
        TunnelStatusLog manager = logManager;
        if (manager != null) {
            return manager;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("logManager");
            throw null;
        }
    }

    public static ConfigRepository getConfigRepository() {
        ConfigRepository repository = configRepository;
        if (repository != null) {
            return repository;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("configRepository");
            throw null;
        }
    }

    public static PayloadTemplateStore getPayloadTemplateRepository() {
        PayloadTemplateStore repository = payloadTemplateRepository;
        if (repository != null) {
            return repository;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("payloadTemplateRepository");
            throw null;
        }
    }

    public static TunnelManager getTunnelManager() {
        TunnelManager manager = tunnelManager;
        if (manager != null) {
            return manager;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tunnelManager");
            throw null;
        }
    }

    public static TunnelSharer getLanShareManager() {
        TunnelSharer manager = lanShareManager;
        if (manager != null) {
            return manager;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("lanShareManager");
            throw null;
        }
    }

    public static LoadBalanceRepository getLoadBalanceGroupRepository() {
        LoadBalanceRepository repository = loadBalanceGroupRepository;
        if (repository != null) {
            return repository;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("loadBalanceGroupRepository");
            throw null;
        }
    }

    public static LoadBalancer2 getLoadBalanceManager() {
        LoadBalancer2 manager = loadBalanceManager;
        if (manager != null) {
            return manager;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("loadBalanceManager");
            throw null;
        }
    }

    public static SettingsRepository getSettingsRepository() {
        SettingsRepository repository = settingsRepository;
        if (repository != null) {
            return repository;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("settingsRepository");
            throw null;
        }
    }

    public static UiStateStore getUiStateStore() {
        UiStateStore store = uiStateStore;
        if (store != null) {
            return store;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("uiStateStore");
            throw null;
        }
    }

    public static a0_2 getTunnelSessionStore() {
        a0_2 store = tunnelSessionStore;
        if (store != null) {
            return store;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tunnelSessionStore");
            throw null;
        }
    }

    public static IntegrityChecker getRuntimeIntegrity() {
        IntegrityChecker checker = runtimeIntegrity;
        if (checker != null) {
            return checker;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("runtimeIntegrity");
            throw null;
        }
    }
}
