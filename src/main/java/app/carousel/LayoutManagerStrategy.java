/*
 * Carousel strategy with type tag 0 that reports the layout manager's m value as its item span
 * when the manager's x0() check passes, and 0 otherwise.
 */
package app.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class LayoutManagerStrategy extends CarouselStrategy {
    public final CarouselLayoutManager layoutManager;

    public LayoutManagerStrategy(CarouselLayoutManager carouselLayoutManager) {
        super(0);
        this.layoutManager = carouselLayoutManager;
    }

    @Override
    public final int getItemSpan() {
        CarouselLayoutManager carouselLayoutManager = this.layoutManager;
        if (carouselLayoutManager.x0()) {
            return carouselLayoutManager.m;
        }
        return 0;
    }
}
