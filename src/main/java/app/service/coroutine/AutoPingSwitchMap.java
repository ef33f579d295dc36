/*
 * Lookup tables that turn enum constants into small case numbers starting at 1, for switch
 * statements that branch on a table entry. Both arrays are sized from values() and filled once
 * during class initialisation. Each store sits in its own try, so a NoSuchFieldError for one
 * constant leaves that slot at 0 and does not abort initialisation.
 */
package app.service.coroutine;

import com.braroro.app.data.model.AutoPingMethod;

import app.tunnel.ConnectionState;

public abstract class AutoPingSwitchMap {
    /**
     * Entry i holds i + 1 for indices 0 to 5, so index 2 reads 3; any slot past index 5 stays 0.
     */
    public static final int[] $SwitchMap$app$tunnel$ConnectionStatus;
    /**
     * Indexed by AutoPingMethod ordinal: AUTO gives 1, TCP 2, ICMP 3, HTTP 4. Any other constant
     * reads 0, which a switch would send to its default branch.
     */
    public static final int[] $SwitchMap$com$braroro$app$data$model$AutoPingMethod;

    static {
        int[] statusMap = new int[ConnectionState.values().length];
        try {
            statusMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState status = ConnectionState.DISCONNECTED;
            statusMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState status = ConnectionState.DISCONNECTED;
            statusMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState status = ConnectionState.DISCONNECTED;
            statusMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState status = ConnectionState.DISCONNECTED;
            statusMap[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState status = ConnectionState.DISCONNECTED;
            statusMap[5] = 6;
        } catch (NoSuchFieldError e) {}
        int[] methodMap = new int[AutoPingMethod.values().length];
        try {
            methodMap[AutoPingMethod.AUTO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            methodMap[AutoPingMethod.TCP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            methodMap[AutoPingMethod.ICMP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            methodMap[AutoPingMethod.HTTP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Each table goes in the field named for its enum.
        $SwitchMap$app$tunnel$ConnectionStatus = statusMap;
        $SwitchMap$com$braroro$app$data$model$AutoPingMethod = methodMap;
    }
}
