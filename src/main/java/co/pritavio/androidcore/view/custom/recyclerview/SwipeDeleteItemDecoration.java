/*
 * Fills the strip a swiped row uncovers with the delete colour. onDraw runs before the rows draw,
 * so the strip stays under the moved row.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.R;

/**
 * Draws the delete background (R.color.swipe_delete_background) in the space a row uncovers while
 * it is swiped sideways.
 */
public class SwipeDeleteItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();

    public SwipeDeleteItemDecoration(Context context) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.swipe_delete_background));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            float dx = child.getTranslationX();
            // A leftward swipe draws from the shifted right edge to the laid-out one, e.g. right
            // 1080 and dx -200 give 880 to 1080; dx 0 draws nothing.
            if (dx < 0) {
                canvas.drawRect(child.getRight() + dx, child.getTop(), child.getRight(), child.getBottom(), mPaint);
            } else if (dx > 0) {
                canvas.drawRect(child.getLeft(), child.getTop(), child.getLeft() + dx, child.getBottom(), mPaint);
            }
        }
    }
}
