package co.pritavio.androidcore.view.custom.recyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Adapter over mDataset whose rows can be swiped away (through SimpleTouchCallback). A swipe takes
 * the item out of mDataset and the list, shows the deleted message and tells the
 * OnItemRemovedListener. Taps and long taps on a row go to the OnItemClickListener.
 *
 * Subclasses bind rows in onBindViewHolder(VH, int) and create them in onCreateViewHolder.
 */
public abstract class SwipeToDeleteAdapter<T, VH extends SwipeToDeleteAdapter.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Told about an item after a swipe has taken it out of the list.
     */
    public interface OnItemRemovedListener<T> {
        void onItemRemoved(T item);
    }

    /**
     * Base of the rows' holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * The items shown. Callers may replace it and then call notifyDataSetChanged.
     */
    public List<T> mDataset;
    protected int mDeletedMessage;
    private OnItemClickListener<T> mOnItemClickListener;
    private OnItemRemovedListener<T> mOnItemRemovedListener;
    private RecyclerView mRecyclerView;

    /**
     * @param dataset the items to show
     * @param deletedMessage string resource shown after a swipe removes an item
     */
    public SwipeToDeleteAdapter(List<T> dataset, int deletedMessage) {
        mDataset = dataset;
        mDeletedMessage = deletedMessage;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemRemovedListener(OnItemRemovedListener<T> listener) {
        mOnItemRemovedListener = listener;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * Wires the row's clicks, then lets the subclass bind it. The position is read at click time,
     * so it stays right after other rows are removed.
     */
    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position, @NonNull List<Object> payloads) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (mOnItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(mDataset.get(pos), pos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (mOnItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onLongItemClick(mDataset.get(pos), pos);
                    return true;
                }
                return false;
            }
        });
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Called by SimpleTouchCallback when the row at position has been swiped away.
     */
    public void onItemSwiped(int position) {
        T item = mDataset.remove(position);
        notifyItemRemoved(position);
        if (mRecyclerView != null) {
            Snackbar.make(mRecyclerView, mDeletedMessage, Snackbar.LENGTH_SHORT).show();
        }
        if (mOnItemRemovedListener != null) {
            mOnItemRemovedListener.onItemRemoved(item);
        }
    }
}
