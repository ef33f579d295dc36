/*
 * Builds lookup tables that turn enum ordinals into small case numbers for switch statements,
 * once, when the class is initialised. Only the load-balance strategy table is kept in a field.
 */
package app.tunnel.ui;

import com.braroro.app.data.model.LoadBalanceStrategy;
import com.braroro.app.tunnel.ConnectionPhase;
import com.braroro.app.tunnel.HealthStatus;
import com.braroro.app.tunnel.LegStatus;

public abstract class EnumSwitchMaps {

    /**
     * Indexed by LoadBalanceStrategy ordinal. The value is 1 for WEIGHTED, 2 for FASTEST, 3 for
     * ROUND_ROBIN, 4 for LEAST_CONNECTIONS, 5 for FAILOVER, and 0 for any other constant. For
     * example, a switch on FASTEST reads the slot at FASTEST.ordinal() and lands on case 2.
     */
    public static final int[] loadBalanceStrategyMap;

    static {
        int[] phaseMap = new int[ConnectionPhase.values().length];
        try {
            phaseMap[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionPhase phase = ConnectionPhase.DISCONNECTED;
            phaseMap[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionPhase phase = ConnectionPhase.DISCONNECTED;
            phaseMap[3] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionPhase phase = ConnectionPhase.DISCONNECTED;
            phaseMap[4] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionPhase phase = ConnectionPhase.DISCONNECTED;
            phaseMap[5] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionPhase phase = ConnectionPhase.DISCONNECTED;
            phaseMap[0] = 6;
        } catch (NoSuchFieldError e) {
        }
        int[] healthMap = new int[HealthStatus.values().length];
        try {
            healthMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            HealthStatus status = HealthStatus.DISABLED;
            healthMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            HealthStatus status = HealthStatus.DISABLED;
            healthMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            HealthStatus status = HealthStatus.DISABLED;
            healthMap[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            HealthStatus status = HealthStatus.DISABLED;
            healthMap[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        // Sized from values(), so every ordinal of the enum as loaded at run time has a slot,
        // including constants not listed below.
        int[] strategyMap = new int[LoadBalanceStrategy.values().length];
        // Each assignment sits in its own try block. If a constant is missing from the enum at run
        // time, NoSuchFieldError is caught, that slot stays 0 and the remaining entries are still
        // filled.
        try {
            strategyMap[LoadBalanceStrategy.WEIGHTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            strategyMap[LoadBalanceStrategy.FASTEST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            strategyMap[LoadBalanceStrategy.ROUND_ROBIN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            strategyMap[LoadBalanceStrategy.LEAST_CONNECTIONS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            strategyMap[LoadBalanceStrategy.FAILOVER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        // Assigned only after all five entries are written during static initialisation, so
        // readers see the complete table.
        loadBalanceStrategyMap = strategyMap;
        int[] legMap = new int[LegStatus.values().length];
        try {
            legMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            LegStatus status = LegStatus.CONNECTING;
            legMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            LegStatus status = LegStatus.CONNECTING;
            legMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            LegStatus status = LegStatus.CONNECTING;
            legMap[3] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
