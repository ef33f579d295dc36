package app.tunnel;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * The leg health probe as a function of (SOCKS host, SOCKS port, target, timeout in ms): a bound
 * reference to SocksHealthProbe's probe (probeSocks), as LoadBalanceRelay keeps it.
 */
public final class ProbeReference extends FunctionReferenceImpl implements Function4 {

    /** The last argument is not kept (always 0 from the relay). */
    public ProbeReference(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, int unused) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public Object invoke(Object socksHost, Object socksPort, Object target, Object timeoutMillis) {
        return SocksHealthProbe.probeSocks((String) socksHost, ((Number) socksPort).intValue(), (SocksHealthProbeTarget) target, ((Number) timeoutMillis).intValue());
    }
}
