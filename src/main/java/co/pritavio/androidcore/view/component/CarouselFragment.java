/*
 * Shows a carousel of images with a title and caption that follow the visible page, and makes an
 * item clickable when it carries a link. The carousel arrives through the arguments, and onAttach
 * captures the host activity as the listener for in-app page navigation. onCreateView configures
 * the CarouselView, supplies images on demand through an ImageListener, and keeps the title and
 * caption in step through a page-change listener. Internal page links go to the host activity and
 * other links go to handleLink; both record an action event first.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Carousel;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.carousel.CarouselView;
import co.pritavio.androidcore.view.custom.carousel.OnCarouselViewChanged;

import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.ImageListener;

/**
 * Displays a carousel component. Handles dynamic clickable links for each carousel item if they
 * exist.
 */
public class CarouselFragment extends BaseFragment {
    private static final String ARG_CAROUSEL = "CarouselFragment.Carousel";

    private Carousel mCarousel;
    private OnPageSelectedListener mPageSelectedListener;

    public static CarouselFragment newInstance(Carousel carousel) {
        CarouselFragment fragment = new CarouselFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CAROUSEL, carousel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences helper is obtained here because the click handlers use it to look up
        // pages and the current page.
        mPrefs = PreferenceHelper.getInstance(getActivity());
        if (getArguments() != null) {
            mCarousel = (Carousel) getArguments().getSerializable(ARG_CAROUSEL);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener; any other context makes this
        // cast throw ClassCastException.
        mPageSelectedListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.component_carousel, container, false);
        final CarouselView carouselView = rootView.findViewById(
                R.id.carousel_view);

        // Hard code the interval to be huge to effectively stop switching pages if TalkBack
        // is enabled.
        AccessibilityManager accessibilityManager = (AccessibilityManager) getActivity()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration is the accessibility mode TalkBack turns on, so it is used here to
        // detect TalkBack.
        boolean talkbackEnabled = accessibilityManager.isTouchExplorationEnabled();
        if (talkbackEnabled) {
            carouselView.setSlideInterval(1000000);
        } else {
            // scroll_interval is multiplied by 1000 to get the slide interval in milliseconds, so
            // a value of 5 gives 5000.
            carouselView.setSlideInterval(mCarousel.fields.scroll_interval * 1000);
        }

        carouselView.setPageCount(mCarousel.fields.items.size());
        carouselView.setFillColor(ColorHelper.getPrimaryColor(getActivity()));
        carouselView.setPageTransformer(CarouselView.TRANSFORMER_DEPTH);
        // The first item's title and caption are set up front because the change listener below
        // fires only when the page changes. Index 0 is read, so the item list must hold at least
        // one item.
        carouselView.setTitle(mCarousel.fields.items.get(0).fields.title);
        carouselView.setCaption(mCarousel.fields.items.get(0).fields.caption);

        carouselView.setImageListener(new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                // Called by the carousel for each position it needs. The content description
                // defaults to the title and caption joined by a period, and it is replaced below
                // when the item has a link.
                final Carousel.Fields.CarouselItem item = mCarousel.fields.items.get(position);

                imageView.setContentDescription(item.fields.title + "." + item.fields.caption);

                // Images load asynchronously with a spinner placeholder; an item without an image
                // gets no load request.
                if (item.fields.image != null) {
                    Picasso.with(getActivity())
                            .load(item.fields.image.fields.url)
                            .placeholder(R.drawable.spinning_progress)
                            .into(imageView);
                }

                // Handle clickability
                if (item.fields.link != null) {
                    imageView.setContentDescription(
                            "Multi-page view. " + "swipe with two fingers to switch pages." +
                                    item.fields.title + "." + item.fields.caption);

                    // PageLink is tested before Link, so a PageLink item always takes the in-app
                    // navigation path. A link of neither type gets the longer description but no
                    // click listener.
                    if (item.fields.link instanceof PageLink) {
                        // Link to another page within the app.
                        final PageLink link = (PageLink) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCarousel.recordActionEvent(mAnalytics, mPrefs);
                                // The linked page id is resolved through preferences and passed,
                                // together with the current page, to the host activity.
                                Page page = mPrefs.getPageById(link.fields.page_id);
                                mPageSelectedListener.onPageSelected(page,
                                        mPrefs.getCurrentPage());
                            }
                        });
                    } else if (item.fields.link instanceof Link) {
                        final Link link = (Link) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCarousel.recordActionEvent(mAnalytics, mPrefs);
                                handleLink(link.fields.url);
                            }
                        });
                    }
                }
            }
        });

        carouselView.setOnViewChangedListener(new OnCarouselViewChanged() {
            @Override
            public void onViewChanged(int position) {
                // Keeps the single title and caption area in step with the page now shown.
                carouselView.setTitle(mCarousel.fields.items.get(position).fields.title);
                carouselView.setCaption(mCarousel.fields.items.get(position).fields.caption);
            }
        });
        return rootView;
    }
}
