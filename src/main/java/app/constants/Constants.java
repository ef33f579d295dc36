/*
 * Exposes one shared WipingByteStream, created once with argument 29, through a static field.
 */
package app.constants;

import binding.WipingByteStream;

public abstract class Constants {
    public static final WipingByteStream defaultInstance = new WipingByteStream(29);
}
