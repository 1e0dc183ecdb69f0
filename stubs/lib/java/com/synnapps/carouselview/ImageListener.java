/*
 * Stand-in for com.synnapps.carouselview.ImageListener (the CarouselView library, which no
 * registry here serves): the one-method interface through which the app's CarouselView
 * (co.pritavio.androidcore.view.custom.carousel) fills its pages.
 */
package com.synnapps.carouselview;

import android.widget.ImageView;

/**
 * Fills the ImageView of the carousel page at position.
 */
public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
