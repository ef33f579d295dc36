package app.ui.config;

import android.net.Uri;

/**
 * Coroutine body that reads the text behind a Uri through the fragment.
 */
public final class UriReadCoroutine extends q3.h_2 implements x3.p_2 {
    /**
     * Both variant values run the same body. j keeps the variant when it builds a fresh instance.
     */
    public final ConfigFragment fragment;
    public final Uri uri;
    public final int variant;

    public UriReadCoroutine(ConfigFragment configFragment, Uri uri, o3.d_2 continuation, int i) {
        super(2, continuation);
        this.variant = i;
        this.fragment = configFragment;
        this.uri = uri;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int i = this.variant;
        j4.u_2 coroutineScope = (j4.u_2) obj;
        o3.d_2 continuation = (o3.d_2) obj2;
        switch (i) {
            case 0:
                // Each invocation builds a fresh instance through j and runs that instance, not
                // this one.
                return ((UriReadCoroutine) j(coroutineScope, continuation)).l(k3.u_2.a);
            default:
                return ((UriReadCoroutine) j(coroutineScope, continuation)).l(k3.u_2.a);
        }
    }

    @Override
    public final o3.d_2 j(Object obj, o3.d_2 continuation) {
        switch (this.variant) {
            case 0:
                return new UriReadCoroutine(this.fragment, this.uri, continuation, 0);
            default:
                return new UriReadCoroutine(this.fragment, this.uri, continuation, 1);
        }
    }

    @Override
    public final Object l(Object obj) {
        int i = this.variant;
        Uri uri = this.uri;
        ConfigFragment configFragment = this.fragment;
        switch (i) {
            case 0:
                p3.a_2 coroutineSingletons = p3.a_2.COROUTINE_SUSPENDED;
                i2.h_2.Q(obj);
                // There is no suspension point. The text is read and returned in the first step,
                // on the thread running this step.
                return ConfigFragment.readConfigText(configFragment, uri);
            default:
                p3.a_2 coroutineSingletons2 = p3.a_2.COROUTINE_SUSPENDED;
                i2.h_2.Q(obj);
                return ConfigFragment.readConfigText(configFragment, uri);
        }
    }
}
