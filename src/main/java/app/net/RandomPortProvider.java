/*
 * Supplies random port numbers and a Random source to PortProviderBase, both drawn from the
 * calling thread's ThreadLocalRandom.
 */
package app.net;

import app.random.PortProviderBase;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.jvm.internal.Intrinsics;

public final class RandomPortProvider extends PortProviderBase {

    @Override
    public final int randomPort() {
        // The origin is inclusive and the bound exclusive, so results run from 1 to 65534.
        return ThreadLocalRandom.current().nextInt(1, 65535);
    }

    @Override
    public final Random getRandom() {
        final Random current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current(...)");
        return current;
    }
}
