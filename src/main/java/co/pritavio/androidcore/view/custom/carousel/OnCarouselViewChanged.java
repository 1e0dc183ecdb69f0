package co.pritavio.androidcore.view.custom.carousel;

/**
 * Told by CarouselView which page has become the visible one.
 */
public interface OnCarouselViewChanged {
    void onViewChanged(int position);
}
