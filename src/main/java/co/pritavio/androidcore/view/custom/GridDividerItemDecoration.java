package co.pritavio.androidcore.view.custom;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws dividers between the cells of a grid with the given number of columns: the horizontal
 * divider below every row but the last, the vertical divider right of every column but the last.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mHorizontalDivider;
    private Drawable mVerticalDivider;
    private int mColumns;

    /**
     * @param horizontalDivider drawn between rows; its intrinsic height is the line thickness
     * @param verticalDivider drawn between columns; its intrinsic width is the line thickness
     * @param columns the grid's column count
     */
    public GridDividerItemDecoration(Drawable horizontalDivider, Drawable verticalDivider, int columns) {
        mHorizontalDivider = horizontalDivider;
        mVerticalDivider = verticalDivider;
        mColumns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean lastColumn = (position + 1) % mColumns == 0;
        boolean lastRow = position >= (state.getItemCount() - 1) / mColumns * mColumns;
        outRect.set(0, 0,
                lastColumn ? 0 : Math.max(mVerticalDivider.getIntrinsicWidth(), 0),
                lastRow ? 0 : Math.max(mHorizontalDivider.getIntrinsicHeight(), 0));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int bottom = child.getBottom() + params.bottomMargin;
            int right = child.getRight() + params.rightMargin;

            if (position < (state.getItemCount() - 1) / mColumns * mColumns) {
                int height = Math.max(mHorizontalDivider.getIntrinsicHeight(), 0);
                mHorizontalDivider.setBounds(child.getLeft(), bottom, right + Math.max(mVerticalDivider.getIntrinsicWidth(), 0), bottom + height);
                mHorizontalDivider.draw(canvas);
            }
            if ((position + 1) % mColumns != 0) {
                int width = Math.max(mVerticalDivider.getIntrinsicWidth(), 0);
                mVerticalDivider.setBounds(right, child.getTop(), right + width, bottom);
                mVerticalDivider.draw(canvas);
            }
        }
    }
}
