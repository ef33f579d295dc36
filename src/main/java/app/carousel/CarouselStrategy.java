/*
 * Abstract base that pairs an integer type tag, fixed at construction, with an item span each
 * subclass computes.
 */
package app.carousel;

public abstract class CarouselStrategy {
    public final int type;

    public CarouselStrategy(int type) {
        this.type = type;
    }

    public abstract int getItemSpan();
}
