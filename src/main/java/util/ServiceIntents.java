package util;

import android.content.Context;
import android.content.Intent;

import com.braroro.app.service.TunnelForegroundService;

/**
 * Builds the intents the screens send to TunnelForegroundService. Callers also named these
 * TunnelIntents, TunnelServiceCommands, IntentHelper and v4.a_2 (V0, I0, X0). The LAN client and
 * reconnect intents are built where they are sent, with the same action prefix.
 */
public final class ServiceIntents {
    public static final String ACTION_START = "com.braroro.app.action.START";
    public static final String ACTION_START_LOAD_BALANCE = "com.braroro.app.action.START_LOAD_BALANCE";
    public static final String ACTION_START_LAN_CLIENT = "com.braroro.app.action.START_LAN_CLIENT";
    public static final String ACTION_DISCONNECT = "com.braroro.app.action.DISCONNECT";
    public static final String ACTION_RECONNECT = "com.braroro.app.action.RECONNECT";
    public static final String EXTRA_CONFIG_ID = "extra_config_id";
    public static final String EXTRA_GROUP_ID = "extra_load_balance_group_id";
    public static final String EXTRA_LAN_GATEWAY_HOST = "extra_lan_gateway_host";
    public static final String EXTRA_LAN_GATEWAY_PORT = "extra_lan_gateway_port";

    private ServiceIntents() {
    }

    /** Starts the tunnel with one saved config. */
    public static Intent buildStartIntent(Context context, String configId) {
        return new Intent(context, TunnelForegroundService.class).setAction(ACTION_START).putExtra(EXTRA_CONFIG_ID, configId);
    }

    /** Starts the tunnel with a load-balance group. */
    public static Intent buildLoadBalanceStartIntent(Context context, String groupId) {
        return new Intent(context, TunnelForegroundService.class).setAction(ACTION_START_LOAD_BALANCE).putExtra(EXTRA_GROUP_ID, groupId);
    }

    /** Stops the running tunnel. */
    public static Intent buildDisconnectIntent(Context context) {
        return new Intent(context, TunnelForegroundService.class).setAction(ACTION_DISCONNECT);
    }
}
