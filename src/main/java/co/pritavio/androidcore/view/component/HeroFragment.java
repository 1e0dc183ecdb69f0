/*
 * Builds a hero banner whose body is picked by the runtime type of the hero's nested component: an
 * Image gives a single picture, a Carousel gives an auto-sliding set of slides, and any other type
 * leaves the container empty. Pictures load through Picasso behind a spinner placeholder. A slide
 * can link to an in-app page, which is resolved through mPrefs and handed to the host activity's
 * OnPageSelectedListener. It can also link to a URL, which is opened by handleLink. Both link
 * paths record an action event first. The hero arrives through the arguments bundle, and the
 * listener is captured in onAttach, so both are in place before onCreateView builds anything.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Carousel;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Hero;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.PresizedImageView;
import co.pritavio.androidcore.view.custom.carousel.CarouselView;
import co.pritavio.androidcore.view.custom.carousel.OnCarouselViewChanged;

import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.ImageListener;

public class HeroFragment extends BaseFragment {

    private static final String ARG_HERO = "HeroFragment.Hero";

    private Hero mHero;

    private OnPageSelectedListener mPageSelectedListener;

    public static HeroFragment newInstance(Hero hero) {
        HeroFragment fragment = new HeroFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_HERO, hero);
        fragment.setArguments(args);
        return fragment;
    }

    public HeroFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHero = (Hero) getArguments().getSerializable(ARG_HERO);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener. If it does not, this cast
        // throws ClassCastException as soon as the fragment is attached.
        mPageSelectedListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_hero, container, false);

        ViewGroup layoutContainer = view.findViewById(R.id.layout_container);

        // The concrete view is chosen by instanceof checks on the nested component, and the result
        // is added to the hero's own container.
        Component component = mHero.fields.component;
        if (component instanceof Image) {
            layoutContainer.addView(getImageView(getActivity(), container, (Image) component));
        } else if (component instanceof Carousel) {
            layoutContainer.addView(getCarouselView(getActivity(), container, (Carousel) component));
        }

        return view;
    }

    private View getImageView(Context context, ViewGroup container, Image image) {
        // Inflated with attachToRoot false so the caller can add the returned root to
        // layoutContainer itself.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_image, container, false);

        PresizedImageView imageView = root.findViewById(R.id.image);
        imageView.setContentDescription(image.getAccessibilityLabel());
        imageView.setImageComponent(image);

        Picasso.with(context)
                .load(image.fields.url)
                .placeholder(R.drawable.spinning_progress)
                .into(imageView);

        return root;
    }

    private View getCarouselView(Context context, ViewGroup container, final Carousel carousel) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_carousel, container, false);

        final CarouselView carouselView = view.findViewById(R.id.carousel_view);
        // The interval is multiplied by 1000, so a scroll_interval of 5 becomes a slide interval
        // of 5000.
        carouselView.setSlideInterval(carousel.fields.scroll_interval * 1000);
        carouselView.setPageCount(carousel.fields.items.size());
        carouselView.setFillColor(ColorHelper.getPrimaryColor(getActivity()));
        carouselView.setPageTransformer(CarouselView.TRANSFORMER_DEPTH);
        // The first slide's title, caption and accessibility text are set up front because the
        // view-changed listener updates them only on later changes. items.get(0) means the
        // carousel needs at least one item; an empty list throws IndexOutOfBoundsException here.
        carouselView.setTitle(carousel.fields.items.get(0).fields.title);
        carouselView.setCaption(carousel.fields.items.get(0).fields.caption);
        carouselView.setContentDescription(carousel.fields.items.get(0).fields.caption);
        carouselView.setImageListener(new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                Carousel.Fields.CarouselItem item = carousel.fields.items.get(position);

                // An item without an image leaves the supplied ImageView untouched.
                if (item.fields.image != null) {
                    imageView.setContentDescription(item.fields.image.getAccessibilityLabel());

                    Picasso.with(getActivity())
                            .load(item.fields.image.fields.url)
                            .placeholder(R.drawable.spinning_progress)
                            .into(imageView);
                }

                if (item.fields.link != null) {

                    // PageLink is tested before Link. A link of any other type leaves the slide
                    // with no click listener.
                    if (item.fields.link instanceof PageLink) {
                        final PageLink link = (PageLink) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The action event is recorded against the whole carousel, not
                                // against the individual slide.
                                carousel.recordActionEvent(mAnalytics, mPrefs);
                                // The page is looked up by id at click time, and the current page
                                // is passed along as the origin of the navigation.
                                Page page = mPrefs.getPageById(link.fields.page_id);
                                mPageSelectedListener.onPageSelected(page, mPrefs.getCurrentPage());
                            }
                        });
                    } else if (item.fields.link instanceof Link) {
                        final Link link = (Link) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                carousel.recordActionEvent(mAnalytics, mPrefs);
                                handleLink(link.fields.url);
                            }
                        });
                    }
                }
            }
        });
        // Keeps the title, caption and accessibility text in step with whichever slide is now
        // visible.
        carouselView.setOnViewChangedListener(new OnCarouselViewChanged() {
            @Override
            public void onViewChanged(int position) {
                carouselView.setTitle(carousel.fields.items.get(position).fields.title);
                carouselView.setCaption(carousel.fields.items.get(position).fields.caption);
                carouselView.setContentDescription(carousel.fields.items.get(position).fields.caption);
            }
        });

        return view;
    }

}
