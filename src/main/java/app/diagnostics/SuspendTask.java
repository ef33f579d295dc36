/*
 * Holds seventeen small task bodies, chosen by an integer kind, each working on one captured
 * object and, for some kinds, a second value. j makes a fresh copy of the task for a run. f calls
 * j and then runs l on that copy with k3.u_2.a. l runs the body for the kind: some hand three or
 * four fragment-bound tasks to x_2.m, and others read a config stream, close connection handles,
 * probe a host by DNS and TCP, start a tunnel, rewrite stored strings into prefixed encoded forms,
 * or restart a service monitor. Any Throwable from a body leaves l unchanged.
 */
package app.diagnostics;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.m_2;
import androidx.lifecycle.n_2;

import binding.ResultUtils;

import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.AppSettings;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.service.TunnelForegroundService;

import app.tunnel2.LogForwarder;
import app.tunnel2.SshConnector;
import engine.TunnelController;
import app.tunnel2.TunnelSuccess;

import app.home.HomeFragment;
import app.home.HomeStartupTask;

import j4.s0_2;
import j4.t_2;
import j4.u_2;
import j4.x_2;
import j4.z0_2;

import app.tunnel.ui.LoadBalanceFragment;
import app.tunnel.ui.StartupCoroutine;

import app.service.coroutine.TunnelMonitorCoroutine;

import n0.k0_2;

import app.share.ShareTunnelFragment;
import app.share.TunnelSharing;

import app.data.store.ConfigRepository;
import app.data.store.PayloadTemplateStore;
import app.data.store.SettingsRepository;
import app.data.store.SettingsStore;

import app.tunnel.ConfigUtils;
import app.tunnel.ConnectionHandle;
import app.tunnel.DnsResolver;
import app.tunnel.LoadBalancer2;
import app.tunnel.NetworkProbeResult;
import app.tunnel.TunnelHelpers;
import app.tunnel.TunnelManager;
import app.tunnel.TunnelSession;
import app.tunnel.TunnelStatusLog;

import app.util.AndroidUtils;

import x3.p_2;

import y3.j;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

// Suspend lambda bodies shared by several call sites; `kind` selects which body runs.
public final class SuspendTask extends q3.h_2 implements p_2 {
    /**
     * Selects the body in j, f and l. Values 0 to 15 have their own cases, and any other value
     * falls to the default branch. j's default always builds kind 16.
     */
    public final int kind;
    /**
     * For kinds that j fills from its first argument, this is the scope or store that l casts and
     * reads. For kinds 7, 9, 10, 11 and the default, the four-argument constructor sets it to the
     * primary input: activity, balancer, host, config or service.
     */
    public Object value;
    /**
     * Fixed for the life of the instance; l casts it to a different type for each kind.
     */
    public final Object captured;

    /**
     * Used by the kinds whose j sets value after construction.
     */
    public SuspendTask(Object captured, o3.d_2 completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.captured = captured;
    }

    /**
     * Used by kinds 7, 9, 10, 11 and the default, which need both inputs from the start.
     */
    public SuspendTask(Object value, Object captured, o3.d_2 completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.value = value;
        this.captured = captured;
    }

    /**
     * Returns a new instance of the same kind with continuation as its completion. For most kinds
     * the first argument is stored in value, so l later sees it as the scope or store. Kinds 7, 9,
     * 10, 11 and the default ignore that argument and copy this.value and captured instead.
     */
    @Override
    public final o3.d_2 j(Object completion, o3.d_2 continuation) {
        switch (kind) {
            case 0: {
                SuspendTask self = new SuspendTask((DiagnosticsFragment) captured, continuation, 0);
                self.value = completion;
                return self;
            }
            case 1: {
                SuspendTask self = new SuspendTask((n_2) captured, continuation, 1);
                self.value = completion;
                return self;
            }
            case 2: {
                SuspendTask self = new SuspendTask((HomeFragment) captured, continuation, 2);
                self.value = completion;
                return self;
            }
            case 3: {
                SuspendTask self = new SuspendTask((Context) captured, continuation, 3);
                self.value = completion;
                return self;
            }
            case 4: {
                SuspendTask self = new SuspendTask((LoadBalanceFragment) captured, continuation, 4);
                self.value = completion;
                return self;
            }
            case 5: {
                SuspendTask self = new SuspendTask((ShareTunnelFragment) captured, continuation, 5);
                self.value = completion;
                return self;
            }
            case 6: {
                SuspendTask self = new SuspendTask((k0_2) captured, continuation, 6);
                self.value = completion;
                return self;
            }
            case 7:
                return new SuspendTask((MainActivity) value, (Uri) captured, continuation, 7);
            case 8: {
                SuspendTask self = new SuspendTask((ArrayList) captured, continuation, 8);
                self.value = completion;
                return self;
            }
            case 9:
                return new SuspendTask((LoadBalancer2) value, (TunnelSession) captured, continuation, 9);
            case 10:
                return new SuspendTask((String) value, (Integer) captured, continuation, 10);
            case 11:
                return new SuspendTask((TunnelConfig) value, (TunnelManager) captured, continuation, 11);
            case 12: {
                SuspendTask self = new SuspendTask((ConfigRepository) captured, continuation, 12);
                self.value = completion;
                return self;
            }
            case 13: {
                SuspendTask self = new SuspendTask((byte[]) captured, continuation, 13);
                self.value = completion;
                return self;
            }
            case 14: {
                SuspendTask self = new SuspendTask((PayloadTemplateStore) captured, continuation, 14);
                self.value = completion;
                return self;
            }
            case 15: {
                SuspendTask self = new SuspendTask((AppSettings) captured, continuation, 15);
                self.value = completion;
                return self;
            }
            default:
                return new SuspendTask((TunnelForegroundService) value, (String) captured, continuation, 16);
        }
    }

    /**
     * Casts arg2 to o3.d_2, builds a copy through j, then runs l on it with k3.u_2.a. arg1 is cast
     * to k0_2 for kind 6, to r0.b_2 for kinds 12 to 15, and to u_2 otherwise, so a mismatched
     * argument throws ClassCastException. Kinds 3, 6, 7, 9, 10 and 11 return l's result. All other
     * kinds discard it and return k3.u_2.a.
     */
    @Override
    public final Object f(Object arg1, Object arg2) {
        switch (kind) {
            case 0: {
                SuspendTask self = (SuspendTask) j((u_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 1: {
                SuspendTask self = (SuspendTask) j((u_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 2: {
                SuspendTask self = (SuspendTask) j((u_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 3:
                return ((SuspendTask) j((u_2) arg1, (o3.d_2) arg2)).l(k3.u_2.a);
            case 4: {
                SuspendTask self = (SuspendTask) j((u_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 5: {
                SuspendTask self = (SuspendTask) j((u_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 6:
                return ((SuspendTask) j((k0_2) arg1, (o3.d_2) arg2)).l(k3.u_2.a);
            case 7:
                return ((SuspendTask) j((u_2) arg1, (o3.d_2) arg2)).l(k3.u_2.a);
            case 8: {
                SuspendTask self = (SuspendTask) j((u_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 9:
                return ((SuspendTask) j((u_2) arg1, (o3.d_2) arg2)).l(k3.u_2.a);
            case 10:
                return ((SuspendTask) j((u_2) arg1, (o3.d_2) arg2)).l(k3.u_2.a);
            case 11:
                return ((SuspendTask) j((u_2) arg1, (o3.d_2) arg2)).l(k3.u_2.a);
            case 12: {
                SuspendTask self = (SuspendTask) j((r0.b_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 13: {
                SuspendTask self = (SuspendTask) j((r0.b_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 14: {
                SuspendTask self = (SuspendTask) j((r0.b_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            case 15: {
                SuspendTask self = (SuspendTask) j((r0.b_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
            default: {
                SuspendTask self = (SuspendTask) j((u_2) arg1, (o3.d_2) arg2);
                k3.u_2 result = k3.u_2.a;
                self.l(result);
                return result;
            }
        }
    }

    /**
     * Every body first passes result to ResultUtils.throwOnFailure before touching value or
     * captured. The body then returns either k3.u_2.a or the value computed for its kind.
     */
    @Override
    public final Object l(Object result) {
        try {
            switch (kind) {
                case 0: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    u_2 scope = (u_2) value;
                    DiagnosticsFragment fragment = (DiagnosticsFragment) captured;
                    // Hands DiagnosticsCollector kinds 0, 1 and 2 to x_2.m on the same scope, in
                    // that order, and then returns k3.u_2.a.
                    x_2.m(scope, null, null, new DiagnosticsCollector(fragment, null, 0), 3);
                    x_2.m(scope, null, null, new DiagnosticsCollector(fragment, null, 1), 3);
                    x_2.m(scope, null, null, new DiagnosticsCollector(fragment, null, 2), 3);
                    return k3.u_2.a;
                }
                case 1: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    u_2 scope = (u_2) value;
                    n_2 owner = (n_2) captured;
                    androidx.lifecycle.u_2 lifecycle = owner.b;
                    m_2 state = lifecycle.d;
                    m_2 required = m_2.INITIALIZED;
                    // When the lifecycle's d compares at or above m_2.INITIALIZED, owner is passed
                    // to lifecycle.a. Otherwise the element keyed t_2.h is looked up in scope.f(),
                    // and b(null) is called on it only if that lookup is non-null.
                    if (state.compareTo(required) >= 0) {
                        lifecycle.a(owner);
                    } else {
                        s0_2 ownerJob = (s0_2) scope.f().q(t_2.h);
                        if (ownerJob != null) {
                            ownerJob.b(null);
                        }
                    }
                    return k3.u_2.a;
                }
                case 2: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    u_2 scope = (u_2) value;
                    HomeFragment fragment = (HomeFragment) captured;
                    // Same pattern as kind 0, using HomeStartupTask kinds 0 to 2.
                    x_2.m(scope, null, null, new HomeStartupTask(fragment, null, 0), 3);
                    x_2.m(scope, null, null, new HomeStartupTask(fragment, null, 1), 3);
                    x_2.m(scope, null, null, new HomeStartupTask(fragment, null, 2), 3);
                    return k3.u_2.a;
                }
                case 3: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    u_2 scope = (u_2) value;
                    Context appContext = (Context) captured;
                    Object state;
                    // Any Throwable from getNetworkState is caught and wrapped by createFailure.
                    // The return then yields null for a k3.g_2 instance and the state itself
                    // otherwise, so this body does not throw for a failed lookup.
                    try {
                        state = AndroidUtils.getNetworkState(appContext);
                    } catch (Throwable th2) {
                        state = ResultUtils.createFailure(th2);
                    }
                    return !(state instanceof k3.g_2) ? state : null;
                }
                case 4: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    u_2 scope = (u_2) value;
                    LoadBalanceFragment fragment = (LoadBalanceFragment) captured;
                    // Four StartupCoroutine kinds, 0 to 3, are handed over in order.
                    x_2.m(scope, null, null, new StartupCoroutine(fragment, null, 0), 3);
                    x_2.m(scope, null, null, new StartupCoroutine(fragment, null, 1), 3);
                    x_2.m(scope, null, null, new StartupCoroutine(fragment, null, 2), 3);
                    x_2.m(scope, null, null, new StartupCoroutine(fragment, null, 3), 3);
                    return k3.u_2.a;
                }
                case 5: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    u_2 scope = (u_2) value;
                    ShareTunnelFragment fragment = (ShareTunnelFragment) captured;
                    // Only two TunnelSharing kinds, 0 and 1, are used here.
                    x_2.m(scope, null, null, new TunnelSharing(fragment, null, 0), 3);
                    x_2.m(scope, null, null, new TunnelSharing(fragment, null, 1), 3);
                    return k3.u_2.a;
                }
                case 6: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    k0_2 state = (k0_2) value;
                    // True only when value is an n0.c_2 whose a is no greater than captured's a.
                    // For example, 3 against 5 gives true and 6 against 5 gives false. Any value
                    // that is not an n0.c_2 gives false whatever its a.
                    return Boolean.valueOf((state instanceof n0.c_2) && state.a <= ((k0_2) captured).a);
                }
                case 7: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    MainActivity activity = (MainActivity) value;
                    // The Uri is opened through the activity's content resolver, so the text comes
                    // from whatever provider backs that Uri.
                    InputStream input = activity.getContentResolver().openInputStream((Uri) captured);
                    // openInputStream may return null. That case is reported with the localized
                    // R.string.main_config_open_failed text as an IllegalStateException.
                    if (input == null) {
                        String message = activity.getString(R.string.main_config_open_failed);
                        j.d(message, "getString(...)");
                        throw new IllegalStateException(message.toString());
                    }
                    String readLimited;
                    // If readLimited throws, the stream and the error go to closeSafely and the
                    // same error is rethrown. On success the stream is closed before the text is
                    // returned.
                    try {
                        readLimited = ConfigUtils.readLimited(input);
                    } catch (Throwable th4) {
                        TunnelHelpers.closeSafely(input, th4);
                        throw th4;
                    }
                    input.close();
                    return readLimited;
                }
                case 8: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    u_2 scope = (u_2) value;
                    ArrayList handles = (ArrayList) captured;
                    int size = handles.size();
                    // Closes handles by index. A Throwable from one close is caught and wrapped,
                    // and the result is dropped, so the loop still reaches every later handle. An
                    // empty list returns k3.u_2.a at once.
                    for (int index = 0; index < size; index++) {
                        ConnectionHandle connectionHandle = (ConnectionHandle) handles.get(index);
                        try {
                            connectionHandle.close();
                        } catch (Throwable th5) {
                            ResultUtils.createFailure(th5);
                        }
                    }
                    return k3.u_2.a;
                }
                case 9: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    LoadBalancer2 loadBalancer = (LoadBalancer2) value;
                    TunnelSession tunnelSession = (TunnelSession) captured;
                    // Builds the tunnel from the session's config and options through the static
                    // createTunnel, passing the balancer explicitly.
                    return LoadBalancer2.createTunnel(loadBalancer, tunnelSession.config, tunnelSession.options);
                }
                case 10: {
                    Object obj;
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    String host = (String) value;
                    Integer port = (Integer) captured;
                    // The start time is taken before the DNS lookup. Every duration reported below
                    // therefore covers the lookup plus any TCP attempts, converted from
                    // nanoseconds to milliseconds by dividing by 1,000,000.
                    long startNs = System.nanoTime();
                    try {
                        // Lookup errors are wrapped rather than thrown. A non-null k3.h_2.a(obj)
                        // sends control to the DNS-failure result.
                        obj = DnsResolver.resolve(host);
                    } catch (Throwable th6) {
                        obj = ResultUtils.createFailure(th6);
                    }
                    Throwable resolveError = k3.h_2.a(obj);
                    if (resolveError == null) {
                        List<InetAddress> list = (List) obj;
                        ArrayList destination2 = new ArrayList();
                        Iterator it = list.iterator();
                        // Addresses whose getHostAddress is null are skipped, so resolvedIps can
                        // be shorter than the resolved list.
                        while (it.hasNext()) {
                            String hostAddress = ((InetAddress) it.next()).getHostAddress();
                            if (hostAddress != null) {
                                destination2.add(hostAddress);
                            }
                        }
                        List resolvedIps = l3.h_2.e0(destination2);
                        if (port != null) {
                            // Try a TCP connect to the first few resolved addresses.
                            Iterator it2 = l3.h_2.s0(3, list).iterator();
                            // Holds only the most recent failure message. Each failed attempt
                            // overwrites the previous one.
                            String lastError = null;
                            while (it2.hasNext()) {
                                InetAddress address = (InetAddress) it2.next();
                                Object attempt;
                                try {
                                    Socket socket = new Socket();
                                    try {
                                        // Each address gets a 1500 ms connect timeout, the
                                        // standard Socket.connect limit in milliseconds. Nothing
                                        // is sent once the connection opens.
                                        socket.connect(new InetSocketAddress(address, port.intValue()), 1500);
                                    } catch (Throwable th7) {
                                        // On a connect failure, the socket is passed to
                                        // closeSafely before rethrowing. The outer catch then
                                        // records the attempt as a createFailure value, and the
                                        // loop moves to the next address.
                                        TunnelHelpers.closeSafely(socket, th7);
                                        throw th7;
                                    }
                                    socket.close();
                                    attempt = k3.u_2.a;
                                } catch (Throwable th8) {
                                    attempt = ResultUtils.createFailure(th8);
                                }
                                if (!(attempt instanceof k3.g_2)) {
                                    // The first address that connects ends the probe with success,
                                    // the resolved IPs, that address and the elapsed time; later
                                    // addresses are not tried. For example, an elapsed 42,500,000
                                    // ns is reported as 42 ms.
                                    return new NetworkProbeResult(true, resolvedIps, address.getHostAddress(), (System.nanoTime() - startNs) / 1000000, null, 16);
                                }
                                Throwable attemptError = k3.h_2.a(attempt);
                                lastError = attemptError != null ? attemptError.getMessage() : null;
                            }
                            // With port 443 and a last message of "timeout", the text reads "TCP
                            // port 443 is not reachable: timeout". With no message, or with no
                            // address to try because the loop never ran, it ends after
                            // "reachable".
                            String detail = lastError != null ? ": ".concat(lastError) : "";
                            return new NetworkProbeResult(false, resolvedIps, null, (System.nanoTime() - startNs) / 1000000, "TCP port " + port + " is not reachable" + detail, 4);
                        }
                        // With no port, success depends only on resolvedIps being non-empty. An
                        // empty list adds the "DNS returned no address." message.
                        NetworkProbeResult dnsOnlyProbe = new NetworkProbeResult(!resolvedIps.isEmpty(), resolvedIps, null, (System.nanoTime() - startNs) / 1000000, resolvedIps.isEmpty() ? "DNS returned no address." : null, 4);
                        return dnsOnlyProbe;
                    }
                    String message = resolveError.getMessage();
                    // A null error message leaves only the "DNS lookup failed: " prefix, which is
                    // then passed through g4.p_2.N0 before being stored.
                    NetworkProbeResult networkProbeResult = new NetworkProbeResult(false, null, null, (System.nanoTime() - startNs) / 1000000, g4.p_2.N0("DNS lookup failed: ".concat(message != null ? message : "")).toString(), 6);
                    return networkProbeResult;
                }
                case 11: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    SshConnector connector = TunnelController.engine;
                    TunnelConfig config = (TunnelConfig) value;
                    TunnelStatusLog listener = ((TunnelManager) captured).listener;
                    // resetState runs before any engine is chosen, so every branch below starts
                    // from a reset controller.
                    TunnelController.resetState();
                    // SSH settings take precedence: Xray is consulted only when getSsh is null.
                    if (config.getSsh() != null) {
                        return TunnelController.engine.connect(config, listener, LogForwarder.INSTANCE);
                    }
                    if (config.getXray() != null) {
                        return TunnelController.notifier.start(config, listener);
                    }
                    // With neither engine configured, the result is a TunnelSuccess named
                    // "simulated-" plus the type's lowercase name; a type named FOO gives
                    // "simulated-foo". Locale.ROOT keeps that lowercasing independent of the
                    // device locale.
                    String lowerCase = config.getType().name().toLowerCase(Locale.ROOT);
                    j.d(lowerCase, "toLowerCase(...)");
                    return new TunnelSuccess("simulated-".concat(lowerCase), null, false, 126);
                }
                case 12: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    r0.b_2 store = (r0.b_2) value;
                    r0.d_2 pref = ConfigRepository.CONFIGS_KEY;
                    String current = (String) store.c(pref);
                    // A missing key is treated as an empty string.
                    String configs = current == null ? "" : current;
                    // When both g4.p_2.s0(configs) and the g4.x_2.i0 check against "enc-v1:" are
                    // false, the text is parsed with parseConfigList and written back under the
                    // same key through encodeConfigs. Otherwise the store is left as it was.
                    if (!g4.p_2.s0(configs) && !g4.x_2.i0(configs, "enc-v1:", false)) {
                        store.f(pref, ConfigRepository.encodeConfigs((ConfigRepository) captured, ConfigUtils.parseConfigList(configs)));
                    }
                    return k3.u_2.a;
                }
                case 13: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    r0.b_2 store2 = (r0.b_2) value;
                    // Stores the captured bytes as standard Base64 after the "enc-lan-client-v1:"
                    // prefix. For example, bytes 1, 2, 3 become "enc-lan-client-v1:AQID".
                    store2.e(SettingsStore.DRAFT_KEY, "enc-lan-client-v1:" + Base64.getEncoder().encodeToString((byte[]) captured));
                    return k3.u_2.a;
                }
                case 14: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    r0.b_2 store3 = (r0.b_2) value;
                    r0.d_2 pref2 = PayloadTemplateStore.templatesKey;
                    // The templates key and the draft key each get the same test against
                    // "enc-payload-v1:", one after the other, and each is rewritten independently
                    // through encryptPayload. A missing value is treated as empty.
                    String current2 = (String) store3.c(pref2);
                    String templates = current2 == null ? "" : current2;
                    if (!g4.p_2.s0(templates) && !g4.x_2.i0(templates, "enc-payload-v1:", false)) {
                        store3.f(pref2, PayloadTemplateStore.encryptPayload((PayloadTemplateStore) captured, templates));
                    }
                    r0.d_2 pref3 = PayloadTemplateStore.draftKey;
                    String current3 = (String) store3.c(pref3);
                    String draft = current3 == null ? "" : current3;
                    if (!g4.p_2.s0(draft) && !g4.x_2.i0(draft, "enc-payload-v1:", false)) {
                        store3.f(pref3, PayloadTemplateStore.encryptPayload((PayloadTemplateStore) captured, draft));
                    }
                    return k3.u_2.a;
                }
                case 15: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    r0.b_2 store4 = (r0.b_2) value;
                    x4.c_2 json = ConfigUtils.decoder;
                    AppSettings appSettings = (AppSettings) captured;
                    json.getClass();
                    // Serializes the captured settings with the shared ConfigUtils.decoder and
                    // AppSettings' companion serializer, then writes the resulting string under
                    // SETTINGS_KEY.
                    String encoded = json.b(AppSettings.Companion.serializer(), appSettings);
                    store4.e(SettingsRepository.SETTINGS_KEY, encoded);
                    return k3.u_2.a;
                }
                default: {
                    p3.a_2 coroutine_suspended = p3.a_2.COROUTINE_SUSPENDED;
                    ResultUtils.throwOnFailure(result);
                    TunnelForegroundService service = (TunnelForegroundService) value;
                    // Does nothing while the service's isStopping flag is set.
                    if (!service.isStopping) {
                        // Any earlier monitorJob gets b(null) before the field is overwritten. The
                        // field is then set to the x_2.m result for a new TunnelMonitorCoroutine
                        // that watches the captured id on serviceScope.
                        z0_2 previousJob = service.monitorJob;
                        if (previousJob != null) {
                            previousJob.b(null);
                        }
                        String srvInstanceIdToWatch = (String) captured;
                        service.monitorJob = x_2.m(service.serviceScope, null, null, new TunnelMonitorCoroutine(service, srvInstanceIdToWatch, null, 0), 3);
                    }
                    return k3.u_2.a;
                }
            }
        } catch (Throwable error) {
            // Covers every body above: each Throwable, checked or not, reaches the caller as the
            // same object.
            throw rethrow(error);
        }
    }

    // Lets checked exceptions from the bodies above propagate unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown with no
        // wrapping. The RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
