package co.pritavio.androidcore.view.custom.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.synnapps.carouselview.ImageListener;

/**
 * An auto-advancing pager of images. Each page is an ImageView filled through the ImageListener
 * when the pager creates it. A title and caption sit over the bottom of the image, above a row of
 * page dots whose current dot is drawn in the fill colour. Every slide interval the next page
 * shows, wrapping to the first after the last.
 */
public class CarouselView extends FrameLayout {

    /**
     * setPageTransformer value for the depth transformer: the page being left fades and shrinks
     * behind the one sliding in. Any other value keeps the plain slide.
     */
    public static final int TRANSFORMER_DEPTH = 1;

    private static final float DEPTH_MIN_SCALE = 0.75f;

    private final ViewPager mViewPager;
    private final TextView mTitleView;
    private final TextView mCaptionView;
    private final Indicator mIndicator;
    private final Handler mHandler = new Handler();

    private ImageListener mImageListener;
    private OnCarouselViewChanged mOnViewChangedListener;
    private int mPageCount;
    private int mSlideInterval;
    private int mFillColor = Color.WHITE;

    /**
     * Moves to the next page and schedules itself again.
     */
    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPageCount > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mPageCount);
            }
            scheduleSlide();
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mViewPager = new ViewPager(context);
        mViewPager.setAdapter(new CarouselAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mIndicator.invalidate();
                // A swipe by hand restarts the wait for the next automatic slide.
                scheduleSlide();
                if (mOnViewChangedListener != null) {
                    mOnViewChangedListener.onViewChanged(position);
                }
            }
        });
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout overlay = new LinearLayout(context);
        overlay.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(8);
        overlay.setPadding(padding, padding, padding, padding);
        overlay.setBackgroundColor(0x66000000);

        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTypeface(null, Typeface.BOLD);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        overlay.addView(mTitleView);

        mCaptionView = new TextView(context);
        mCaptionView.setTextColor(Color.WHITE);
        mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        overlay.addView(mCaptionView);

        mIndicator = new Indicator(context);
        overlay.addView(mIndicator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(16)));

        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * @param imageListener fills each page's ImageView, called as the pager creates the page
     */
    public void setImageListener(ImageListener imageListener) {
        mImageListener = imageListener;
    }

    public void setOnViewChangedListener(OnCarouselViewChanged listener) {
        mOnViewChangedListener = listener;
    }

    /**
     * Sets the number of pages, and so the positions the ImageListener is asked for.
     */
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        mViewPager.getAdapter().notifyDataSetChanged();
        mIndicator.requestLayout();
        mIndicator.invalidate();
    }

    /**
     * @param slideInterval milliseconds each page stays before the next one slides in
     */
    public void setSlideInterval(int slideInterval) {
        mSlideInterval = slideInterval;
        scheduleSlide();
    }

    /**
     * @param fillColor the colour of the current page's dot
     */
    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        mIndicator.invalidate();
    }

    /**
     * @param transformer TRANSFORMER_DEPTH, or any other value for the plain slide
     */
    public void setPageTransformer(int transformer) {
        if (transformer == TRANSFORMER_DEPTH) {
            mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    if (position <= 0 || position >= 1) {
                        page.setAlpha(1);
                        page.setTranslationX(0);
                        page.setScaleX(1);
                        page.setScaleY(1);
                    } else {
                        // The page to the right stays in place, fading and shrinking, while
                        // the page to the left slides over it.
                        float scale = DEPTH_MIN_SCALE + (1 - DEPTH_MIN_SCALE) * (1 - position);
                        page.setAlpha(1 - position);
                        page.setTranslationX(page.getWidth() * -position);
                        page.setScaleX(scale);
                        page.setScaleY(scale);
                    }
                }
            });
        } else {
            mViewPager.setPageTransformer(false, null);
        }
    }

    /**
     * Sets the title over the image; an empty title hides its line.
     */
    public void setTitle(String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the caption under the title; an empty caption hides its line.
     */
    public void setCaption(String caption) {
        mCaptionView.setText(caption);
        mCaptionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleSlide();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mSlideRunnable);
    }

    /**
     * Replaces any pending slide with one a full interval from now. Slides run only while
     * attached and with a positive interval.
     */
    private void scheduleSlide() {
        mHandler.removeCallbacks(mSlideRunnable);
        if (mSlideInterval > 0 && isAttachedToWindow()) {
            mHandler.postDelayed(mSlideRunnable, mSlideInterval);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One ImageView per page, created and filled on demand.
     */
    private class CarouselAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (mImageListener != null) {
                mImageListener.setImageForPosition(position, imageView);
            }
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * A centred row of dots, one per page; the current page's dot is filled with the fill colour,
     * the others are white outlines.
     */
    private class Indicator extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Indicator(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mPageCount < 2) {
                return;
            }
            float radius = dp(3);
            float spacing = dp(12);
            float startX = (getWidth() - spacing * (mPageCount - 1)) / 2f;
            float y = getHeight() / 2f;
            for (int i = 0; i < mPageCount; i++) {
                float x = startX + spacing * i;
                if (i == mViewPager.getCurrentItem()) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(mFillColor);
                } else {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(dp(1));
                    mPaint.setColor(Color.WHITE);
                }
                canvas.drawCircle(x, y, radius, mPaint);
            }
        }
    }
}
