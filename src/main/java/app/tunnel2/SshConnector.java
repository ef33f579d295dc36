/*
 * Opens an SSH session for a tunnel configuration and starts a local proxy on it. The socket comes
 * from a SlowDNS transport, an inject socket factory or a direct one. The result is a
 * TunnelSuccess describing the local endpoint, or a TunnelFailure with a short message.
 * connectionSequence, session, tunnel and slowDns are shared between connect and disconnect under
 * lock. Every call to either method advances the sequence, and connect compares it with its own
 * attempt id at three points, so a newer call cancels an older attempt. Settings and host key pins
 * are read and written by blocking on coroutines.
 */
package app.tunnel2;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.braroro.app.data.model.AppSettings;
import com.braroro.app.data.model.InjectConfig;
import com.braroro.app.data.model.InjectMode;
import com.braroro.app.data.model.SlowDnsConfig;
import com.braroro.app.data.model.SshConfig;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.nativebridge.HevSocks5Tunnel;

import app.AppServices;
import app.diagnostics.UiRefreshTask;
import app.tunnel.TunnelHelpers;
import app.tunnel.TunnelStatusLog;
import app.ssh.MultiRoleHolder;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;

public final class SshConnector {
    /**
     * Lower-case substrings searched in the lower-cased cause-chain text; any hit reports an
     * authentication failure.
     */
    public static final List<String> AUTH_FAILURE_MARKERS = kotlin.collections.CollectionsKt.listOf(new String[]{
            "authentication fail", "authentication rejected", "auth fail",
            "auth cancel", "userauth fail", "permission denied"
    });

    /**
     * Guards the sequence counter and the three published resources below.
     */
    public final Object lock = new Object();
    /**
     * Advanced by every connect and every disconnect. An attempt whose captured id no longer
     * equals it has been superseded.
     */
    public long connectionSequence;
    /**
     * Written under lock but declared volatile, so reads outside the lock see the latest session.
     */
    public volatile Session session;
    public ProxyServer tunnel;
    public SlowDnsTransport slowDns;

    /**
     * Blocks the calling thread for the whole handshake. The result is TunnelSuccess or
     * TunnelFailure. A CancellationException raised during the attempt is rethrown instead of
     * being converted.
     */
    public final TunnelResult connect(TunnelConfig configData, TunnelStatusLog logSink, TunnelLogSink udpGatewayRuntime) {
        SshConfig sshConfig = configData.getSsh();
        if (sshConfig == null) {
            return new TunnelFailure("SSH data is required.");
        }
        // Closes any earlier session and proxy first. It also bumps the sequence, which makes an
        // attempt still running on another thread fail its next check.
        disconnect();

        // Each attempt takes a new sequence number; a later change means the attempt was cancelled.
        long attemptId;
        synchronized (lock) {
            long next = connectionSequence + 1;
            connectionSequence = next;
            attemptId = next;
        }

        Object result;
        try {
            SlowDnsConfig slowDnsConfig = configData.getSlowDns();
            SlowDnsTransport slowDnsTransport = null;
            // SlowDNS is used only when its config is present and the inject mode is SLOWDNS;
            // otherwise the config is cleared and no transport is created.
            if (slowDnsConfig != null) {
                InjectConfig inject = configData.getInject();
                if ((inject != null ? inject.getMode() : null) != InjectMode.SLOWDNS)
                    slowDnsConfig = null;
            } else {
                slowDnsConfig = null;
            }
            if (slowDnsConfig != null) {
                slowDnsTransport = new SlowDnsTransport();
            }

            // First cancellation check. A superseded attempt throws before publishing its
            // transport, so disconnect never sees it.
            synchronized(lock) {
                if (connectionSequence != attemptId) {
                    throw new IllegalStateException("SSH connection was cancelled.");
                }
                slowDns = slowDnsTransport;
            }

            Integer slowDnsPort = null;
            if (slowDnsTransport != null) {
                if (slowDnsConfig == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // The returned local port is what TunnelSocketFactory dials instead of the SSH
                // host.
                slowDnsPort = slowDnsTransport.connect(slowDnsConfig, logSink);
            }

            String hostKeyAlias;
            // Pins for the SlowDNS path are stored apart from direct pins for the same host. For
            // example, nameserver "NS1" and host "h" give the alias "slowdns:ns1:h".
            if (slowDnsConfig != null) {
                String nameserver = slowDnsConfig.getNameserver().toLowerCase(Locale.ROOT);
                String alias = "slowdns:" + nameserver + ":" + sshConfig.getHost();
                hostKeyAlias = (alias != null) ? alias : sshConfig.getHost();
            } else {
                hostKeyAlias = sshConfig.getHost();
            }
            // Used both as the session read timeout and as the connect timeout: 30 s over SlowDNS,
            // 8 s otherwise.
            int connectTimeoutMillis = (slowDnsConfig != null) ? 30000 : 8000;

            // setLogger is static in JSch, so it replaces the logger for every JSch instance in
            // the process.
            JSch.setLogger(new MultiRoleHolder(logSink));
            JSch jSch = new JSch();
            Object loadedSettings;
            // Takes the first emitted settings. Any failure to load them falls back to a default
            // AppSettings.
            try {
                loadedSettings = (AppSettings) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> FlowKt.first(AppServices.settingsRepository.settingsFlow, cont));
            } catch (Throwable th) {
                loadedSettings = kotlin.ResultKt.createFailure(th);
            }
            AppSettings settings = new AppSettings();
            if (loadedSettings instanceof kotlin.Result.Failure) {
                loadedSettings = settings;
            }
            settings = (AppSettings) loadedSettings;

            Object storedHostKey;
            try {
                final String alias = hostKeyAlias;
                storedHostKey = (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> AppServices.localSettings.findHostKeyPin(alias, sshConfig.getPort(), cont));
            } catch (Throwable th2) {
                storedHostKey = kotlin.ResultKt.createFailure(th2);
            }
            // A failed pin lookup counts as no stored pin, so whatever key the server presents is
            // later saved.
            String previousHostKey = (String) (storedHostKey instanceof kotlin.Result.Failure ? null : storedHostKey);
            // The repository's lastKnownHostKey is compared after the handshake with the pin read
            // above.
            SshHostKeyStore hostKeyRepo = new SshHostKeyStore();
            jSch.setHostKeyRepository(hostKeyRepo);
            logSink.logInfo("ssh connecting.");

            Session session = jSch.getSession(sshConfig.getUsername(), sshConfig.getHost(), sshConfig.getPort());
            session.setPassword(sshConfig.getPassword());
            String otp = sshConfig.getPassword();
            session.setUserInfo(new MultiRoleHolder(otp, logSink));
            Properties sshConfigProps = new Properties();
            // With strict checking, JSch accepts the host key only through the repository set
            // above. Password is tried before keyboard-interactive.
            sshConfigProps.put("StrictHostKeyChecking", "yes");
            sshConfigProps.put("PreferredAuthentications", "password,keyboard-interactive");
            sshConfigProps.put("Compression", "no");
            session.setConfig(sshConfigProps);

            InjectConfig injectConfig = configData.getInject();
            // Inject settings are kept only for modes other than DIRECT and SLOWDNS; those two use
            // the direct factory or the SlowDNS port.
            if (injectConfig == null || injectConfig.getMode()==InjectMode.DIRECT || injectConfig.getMode()==InjectMode.SLOWDNS) {
                injectConfig = null;
            }
            // Factory precedence is SlowDNS port, then inject factory, then direct. The alias is
            // set only on the SlowDNS path, so there the host key is looked up under the alias
            // rather than the host name.
            if (slowDnsPort != null) {
                session.setHostKeyAlias(hostKeyAlias);
                session.setSocketFactory(new TunnelSocketFactory(slowDnsPort));
            } else if (injectConfig != null) {
                session.setSocketFactory(new SshSocketFactory(sshConfig, injectConfig, logSink));
            } else {
                session.setSocketFactory(new DirectSocketFactory());
            }

            session.setTimeout(connectTimeoutMillis);
            // Keepalive sends a probe every 30 s and drops the session after 2 unanswered ones; 0
            // turns both off.
            session.setServerAliveInterval(settings.getKeepAlive() ? 30000 : 0);
            session.setServerAliveCountMax(settings.getKeepAlive() ? 2 : 0);

            // Second check. The session is published before the blocking connect, so a disconnect
            // from another thread can close it mid-handshake.
            synchronized(lock) {
                if (connectionSequence != attemptId) {
                    session.disconnect();
                    throw new IllegalStateException("SSH connection was cancelled.");
                }
                this.session = session;
            }

            logSink.logInfo("ssh authenticate with password.");
            session.connect(connectTimeoutMillis);

            // A new or changed key is saved under the alias and port; an unchanged key is not
            // rewritten.
            String currentHostKey = hostKeyRepo.lastKnownHostKey;
            if (currentHostKey != null && !currentHostKey.equals(previousHostKey)) {
                final String alias = hostKeyAlias;
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> AppServices.localSettings.saveHostKeyPin(alias, sshConfig.getPort(), currentHostKey, cont));
                logSink.logInfo("SSH fingerprint trusted.");
            }
            logSink.logInfo("ssh server version: " + session.getServerVersion());

            HostKey hostKey = session.getHostKey();
            if (hostKey != null) {
                logSink.logInfo("Host key: " + hostKey.getType());
                logSink.logInfo("Fingerprint: " + hostKey.getFingerPrint(jSch));
            }
            logSink.logInfo("ssh connected.");

            UdpGatewayConfig uOld = TunnelHelpers.buildUdpGateway(settings);

            ProxyServer forward = new ProxyServer(session, uOld, logSink, udpGatewayRuntime);
            // start returns the local port the proxy listens on, which is reported below as the
            // SOCKS endpoint.
            int localPort = forward.start();
            // Submitted only when the UDP gateway is enabled, has ports and the proxy is running.
            // A rejected submission is ignored and the connect still succeeds.
            if (uOld.enabled && !uOld.ports.isEmpty() && forward.running.get()) {
                try {
                    forward.executor.submit(new UiRefreshTask(15, forward));
                } catch (RejectedExecutionException ignored) {
                }
            }

            logSink.logInfo("ssh forward successfully 127.0.0.1:" + localPort + ".");

            // Final check after forwarding started. A superseded attempt stops the proxy it built,
            // because that proxy was never published for disconnect to find.
            synchronized(lock) {
                if (connectionSequence != attemptId) {
                    forward.stop();
                    session.disconnect();
                    throw new IllegalStateException("SSH connection was cancelled.");
                }
                this.session = session;
                this.tunnel = forward;
            }

            InjectConfig injectConfig2 = configData.getInject();
            InjectMode injectMode = injectConfig2 != null ? injectConfig2.getMode() : null;
            String str = "ssh-direct";
            // Label is "ssh-" plus the lower-cased mode name: SLOWDNS gives "ssh-slowdns", and a
            // missing or DIRECT mode gives "ssh-direct".
            if (injectMode != null && configData.getInject().getMode() != InjectMode.DIRECT) {
                String modeName = configData.getInject().getMode().name().toLowerCase(Locale.ROOT);
                str = "ssh-" + modeName;
            }
            
            String mode = str;
            String socksHost = "127.0.0.1";
            int socksPort = localPort;
            HevSocks5Tunnel tun = HevSocks5Tunnel.INSTANCE;
            boolean onDevice = HevSocks5Tunnel.isAvailable();
            String socksUdp = uOld.enabled ? "udp" : "tcp";
            // The fifth argument is "udp" when the UDP gateway is enabled and "tcp" otherwise; the
            // last argument tells whether SlowDNS carried the session.
            result = new TunnelSuccess(mode, socksHost, socksPort, onDevice, socksUdp, true, slowDnsConfig != null);

        } catch (Throwable th3) {
            // Every throwable, cancellation included, becomes a Result failure that is handled in
            // the block below.
            result = kotlin.ResultKt.createFailure(th3);
        } {
            // This block runs after either the try or the catch; a TunnelSuccess passes through
            // unchanged.
            Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
            if (failure != null) {
                synchronized(lock) {
                    // Only the attempt that is still current cleans up, so a failing stale attempt
                    // cannot tear down a newer session. The lock is reentrant, so the nested
                    // synchronized in disconnect does not deadlock.
                    if (connectionSequence == attemptId) {
                        disconnect();
                    }
                }
                if (failure instanceof CancellationException) {
                    throw (CancellationException) failure;
                }

                // Turn the failure and up to six of its causes into a short user-facing message.
                String errMsg = "";
                String message = failure.getMessage();
                // Messages starting with "SlowDNS", matched case-sensitively, are shown verbatim.
                if (message != null && kotlin.text.StringsKt.startsWith(message, "SlowDNS", false)) {
                    errMsg = failure.getMessage();
                } else {
                    // The chain stops at a missing cause or a cause that is the throwable itself.
                    kotlin.jvm.functions.Function1<Throwable, Throwable> nextCause = current -> current.getCause() != null && current.getCause() != current ? current.getCause() : null;
                    kotlin.jvm.functions.Function0<Throwable> firstCause = () -> failure;
                    // The list holds at most six throwables, the failure itself included.
                    List<Throwable> currentChain = kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.take(kotlin.sequences.SequencesKt.generateSequence(firstCause, nextCause), 6));
                    // Null messages count as empty strings, and a limit of -1 means no truncation;
                    // the whole text is lower-cased in the US locale for the substring checks.
                    String chainText = kotlin.collections.CollectionsKt.joinToString(currentChain, " ", "", "", -1, "...", it -> it.getMessage() != null ? it.getMessage() : "").toLowerCase(Locale.US);

                    // The first matching rule wins. A ConnectException is also a SocketException,
                    // so it is tested earlier and reports "refused" rather than "interrupted". A
                    // timeout whose chain mentions "auth fail" reports authentication.
                    for(Throwable chainThrowable : currentChain){
                        if(chainThrowable instanceof ClassNotFoundException) {
                            errMsg = "SSH engine component is unavailable.";
                            break;
                        }
                    }
                    if(errMsg.isEmpty()){
                        for(String marker : AUTH_FAILURE_MARKERS){
                            if(kotlin.text.StringsKt.contains(chainText, marker, false)){
                                errMsg = "SSH authentication failed.";
                                break;
                            }
                        }
                    }
                    if(errMsg.isEmpty()){
                        if(kotlin.text.StringsKt.contains(chainText, "algorithm negotiation", false)){
                             errMsg = "SSH algorithm negotiation failed.";
                        } else {
                            for(Throwable chainThrowable : currentChain){
                                if(chainThrowable instanceof UnknownHostException) {
                                    errMsg = "SSH host was not found.";
                                    break;
                                }
                            }
                            if(errMsg.isEmpty()){
                                if(kotlin.text.StringsKt.contains(chainText, "unknown host", false)){
                                     errMsg = "SSH host was not found.";
                                } else {
                                    for(Throwable chainThrowable : currentChain){
                                        if(chainThrowable instanceof SocketTimeoutException) {
                                            errMsg = "SSH connection timed out.";
                                            break;
                                        }
                                    }
                                    if(errMsg.isEmpty()){
                                        if(kotlin.text.StringsKt.contains(chainText, "timed out", false) || kotlin.text.StringsKt.contains(chainText, "timeout", false)){
                                            errMsg = "SSH connection timed out.";
                                        } else {
                                            for(Throwable chainThrowable : currentChain){
                                                if(chainThrowable instanceof ConnectException) {
                                                    errMsg = "SSH connection refused.";
                                                    break;
                                                }
                                            }
                                            if(errMsg.isEmpty()){
                                                if(kotlin.text.StringsKt.contains(chainText, "connection refused", false)){
                                                    errMsg = "SSH connection refused.";
                                                } else {
                                                    for(Throwable chainThrowable : currentChain){
                                                        if(chainThrowable instanceof SocketException) {
                                                            errMsg = "SSH connection was interrupted.";
                                                            break;
                                                        }
                                                    }
                                                    if(errMsg.isEmpty()){
                                                        if(kotlin.text.StringsKt.contains(chainText, "connection is closed", false) || kotlin.text.StringsKt.contains(chainText, "connection closed", false) || kotlin.text.StringsKt.contains(chainText, "connection abort", false)){
                                                            errMsg = "SSH connection was interrupted.";
                                                        } else {
                                                            errMsg = "SSH connection failed.";
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                result = new TunnelFailure(errMsg);
            }
        }
        // Both branches leave a TunnelResult here, since the failure case was replaced above.
        return (TunnelResult) result;
    }

    /**
     * Advances the sequence so any attempt in progress is cancelled, then takes and clears all
     * three resources under lock. It stops the proxy, then disconnects the session, then cancels
     * SlowDNS. Exceptions from the first two are swallowed so the later resources are still
     * released.
     */
    public final void disconnect() {
        ProxyServer activeTunnel;
        Session activeSession;
        SlowDnsTransport activeSlowDns;
        synchronized(lock) {
            connectionSequence++;
            activeTunnel = tunnel;
            activeSession = session;
            activeSlowDns = slowDns;
            tunnel = null;
            session = null;
            slowDns = null;
        }
         if (activeTunnel != null) {
             try { activeTunnel.stop(); } catch (Throwable th) { kotlin.ResultKt.createFailure(th); }
         }
         if (activeSession != null) {
             try { activeSession.disconnect(); } catch (Throwable th) { kotlin.ResultKt.createFailure(th); }
         }
        if (activeSlowDns != null) {
             activeSlowDns.cancel();
         }
    }
}
