package co.pritavio.androidcore.view.custom.recyclerview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback that hands each swiped row to the list's SwipeToDeleteAdapter. Rows are
 * not moved by dragging.
 */
public class SimpleTouchCallback extends ItemTouchHelper.SimpleCallback {

    private RecyclerView mRecyclerView;

    /**
     * @param context the calling context
     * @param recyclerView the list whose adapter is a SwipeToDeleteAdapter
     * @param dragDirs ItemTouchHelper directions rows may be dragged in
     * @param swipeDirs ItemTouchHelper directions rows may be swiped in
     */
    public SimpleTouchCallback(Context context, RecyclerView recyclerView, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        mRecyclerView = recyclerView;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            ((SwipeToDeleteAdapter<?, ?>) mRecyclerView.getAdapter()).onItemSwiped(position);
        }
    }
}
