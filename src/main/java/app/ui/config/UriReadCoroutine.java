/*
 * Coroutine body that returns ConfigFragment.readConfigText for the captured fragment and Uri.
 * invoke builds a fresh instance tied to the given continuation and runs its invokeSuspend with
 * Unit; invokeSuspend rethrows a failed resume value and otherwise returns the read result
 * directly, with no suspension point in between.
 */
package app.ui.config;

import android.net.Uri;

/**
 * Coroutine body that reads the text behind a Uri through the fragment.
 */
public final class UriReadCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final ConfigFragment fragment;
    public final Uri uri;
    public final int variant;

    public UriReadCoroutine(ConfigFragment configFragment, Uri uri, kotlin.coroutines.Continuation continuation, int i) {
        // Arity 2 matches Function2, whose arguments are the scope and the continuation.
        super(2, continuation);
        this.variant = i;
        this.fragment = configFragment;
        this.uri = uri;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.variant;
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) obj;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) obj2;
        switch (i) {
            case 0:
                // create yields a new instance on each call, so a running instance is not reused
                // for a second start.
                return ((UriReadCoroutine) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((UriReadCoroutine) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.variant) {
            case 0:
                // The new instance keeps the same fragment, Uri and variant, so its invokeSuspend
                // takes the same branch.
                return new UriReadCoroutine(this.fragment, this.uri, continuation, 0);
            default:
                return new UriReadCoroutine(this.fragment, this.uri, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.variant;
        Uri uri = this.uri;
        ConfigFragment configFragment = this.fragment;
        switch (i) {
            case 0:
                kotlin.coroutines.intrinsics.CoroutineSingletons coroutineSingletons = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
                // If the value resumed with is a failure Result, its exception is thrown here
                // before any read happens.
                app.ui.binding.ResultUtils.throwOnFailure(obj);
                return ConfigFragment.readConfigText(configFragment, uri);
            default:
                kotlin.coroutines.intrinsics.CoroutineSingletons coroutineSingletons2 = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
                app.ui.binding.ResultUtils.throwOnFailure(obj);
                return ConfigFragment.readConfigText(configFragment, uri);
        }
    }
}
