package co.pritavio.androidcore.view.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import co.pritavio.androidcore.model.component.Image;

/**
 * An ImageView that sizes itself from its Image component's width and height before the picture
 * has loaded: it takes the width it is given and the height that keeps the image's aspect ratio,
 * so the page does not jump when the picture arrives. Without a size in the component it measures
 * as a plain ImageView.
 */
public class PresizedImageView extends AppCompatImageView {

    private Image mImage;

    public PresizedImageView(Context context) {
        super(context);
    }

    public PresizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PresizedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the component whose fields.width and fields.height give this view's proportions.
     */
    public void setImageComponent(Image image) {
        mImage = image;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mImage == null || mImage.fields == null || mImage.fields.width <= 0 || mImage.fields.height <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // With no width constraint the image's own pixel width is used.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? mImage.fields.width
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) ((long) width * mImage.fields.height / mImage.fields.width);
        setMeasuredDimension(width, height);
    }
}
