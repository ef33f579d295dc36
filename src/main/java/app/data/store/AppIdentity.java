/*
 * Carries the resume state of ConfigRepository.loadConfig: invokeSuspend keeps the value it was
 * resumed with and calls loadConfig again, passing itself.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AppIdentity extends ContinuationImpl {
    public Object result;
    public int label;
    public final ConfigRepository owner;
    public ConfigRepository savedRepository;
    public String savedId;

    public AppIdentity(ConfigRepository configRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = configRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The OR only adds the sign bit and leaves label's other bits unchanged.
        this.label |= Integer.MIN_VALUE;
        return this.owner.loadConfig(null, this);
    }
}
