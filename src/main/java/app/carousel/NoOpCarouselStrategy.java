/*
 * Carousel strategy that keeps a caller-chosen type tag but always reports an item span of 0.
 */
package app.carousel;

public final class NoOpCarouselStrategy extends CarouselStrategy {

    @Override
    public final int getItemSpan() {
        return 0;
    }

    public NoOpCarouselStrategy(int i) {
        super(i);
    }
}
