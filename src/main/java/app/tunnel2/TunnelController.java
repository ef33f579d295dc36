package app.tunnel2;

import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.nativebridge.HevSocks5Tunnel;

import app.tunnel.TunnelStatusLog;

import java.util.Locale;

public abstract class TunnelController {
    
    public static final SshConnector engine = new SshConnector();
    
    public static final XrayCore notifier = new XrayCore(null);

    public static void resetState() {
        engine.disconnect();
        notifier.stop();
        ((kotlinx.coroutines.flow.MutableStateFlow<UdpGatewayRuntimeState>) LogForwarder.INSTANCE.logger.getPrimary()).setValue(new UdpGatewayRuntimeState(null, null, null, 7));
    }
    
    public static EngineTrafficStats getTrafficStats() {
        long[] stats = HevSocks5Tunnel.Companion.getStats();
        if (stats == null || stats.length < 4) {
            return null;
        }
        return new EngineTrafficStats(stats[1], stats[3]);
    }

    /**
     * Starts the engine the config names (TunnelManager's TunnelEngine.connect; SuspendTask kind 11
     * runs the same body). State is reset first; an SSH section wins over an Xray section, and a
     * config with neither gives a simulated success without a SOCKS endpoint.
     */
    public static TunnelResult connect(TunnelConfig config, TunnelStatusLog listener) {
        resetState();
        if (config.getSsh() != null) {
            return engine.connect(config, listener, LogForwarder.INSTANCE);
        }
        if (config.getXray() != null) {
            return notifier.start(config, listener);
        }
        return new TunnelSuccess("simulated-" + config.getType().name().toLowerCase(Locale.ROOT), null, false, 126);
    }
}
