/*
 * Keeps the list and its empty view in opposite visibility, driven by the adapter's item count.
 * setAdapter moves one observer from the old adapter to the new one, and that observer, setAdapter
 * and setEmptyView all end in updateEmptyView. Until an empty view is set, the list's own
 * visibility is left alone.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view, and hides itself, while its adapter has no items.
 */
public class EmptyViewRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * Re-checks emptiness on every change the adapter reports.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        // Count-changing events recheck emptiness here; range-changed and moved events keep the
        // count, so they are not handled.
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyViewRecyclerView(Context context) {
        super(context);
    }

    public EmptyViewRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyViewRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistering first stops the old adapter's changes from toggling this view, and lets
        // the same adapter be set again without a second registration.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        updateEmptyView();
    }

    /**
     * @param emptyView shown instead of the list while the adapter is empty (or absent)
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView == null) {
            return;
        }
        // A missing adapter counts as empty; with zero items the empty view becomes VISIBLE and
        // the list GONE.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
