/*
 * Shows the user's favorite pages from preferences in a list where each row can be swiped left to
 * delete. A tap looks the page up again by id and hands it to the host activity through
 * OnPageSelectedListener. A swipe-delete toggles the page out of the favorites store and logs an
 * unfavorite event. An empty view with a heart icon and themed title stands in when there are no
 * favorites, and pull-to-refresh is turned off because the list is local.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.view.custom.recyclerview.EmptyViewRecyclerView;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;
import co.pritavio.androidcore.view.custom.recyclerview.SimpleTouchCallback;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeDeleteItemDecoration;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class FavoritesFragment extends BaseFragment {
    private static final String TAG = FavoritesFragment.class.getCanonicalName();
    /**
     * This class's own preference field, set in onCreate from the same
     * PreferenceHelper.getInstance call as the base field; code in this class and its adapter uses
     * this one.
     */
    private PreferenceHelper mPrefs;

    private FavoritesAdapter mAdapter;

    private EmptyViewRecyclerView mRecyclerView;
    private OnPageSelectedListener mPageListener;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceHelper.getInstance(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener; any other context makes this
        // cast throw ClassCastException.
        mPageListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.layout_recycler_view_with_empty, container, false);
        mRecyclerView = layout.findViewById(R.id.recycler_view);

        TextView icon = layout.findViewById(R.id.empty_icon);
        TextView title = layout.findViewById(R.id.empty_title);
        TextView msg = layout.findViewById(R.id.empty_message);

        icon.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_heart.key()));
        icon.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
        title.setText(R.string.empty_favorites_title);
        title.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
        msg.setText(R.string.empty_favorites_message);

        // Registered as the list's empty view, so the icon, title and message above belong to the
        // no-favorites state.
        mRecyclerView.setEmptyView(layout.findViewById(R.id.empty_view));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerView.addItemDecoration(new SwipeDeleteItemDecoration(getActivity()));
        // 0 drag directions and LEFT swipe only: rows cannot be reordered and are deleted by
        // swiping left.
        ItemTouchHelper.Callback callback = new SimpleTouchCallback(getActivity(), mRecyclerView, 0, ItemTouchHelper.LEFT);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Pull-to-refresh is disabled because the list comes from local preferences, not the
        // network.
        layout.findViewById(R.id.swipe_refresh_layout).setEnabled(false);

        // The favorites are read once each time the view is created, so changes made elsewhere
        // appear when the view is next rebuilt.
        mAdapter = new FavoritesAdapter(mPrefs.getFavorites());
        mRecyclerView.setAdapter(mAdapter);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_favorites);
        // Reports a null page with the favorites title, since this screen is not a single page.
        mPageListener.onPageResumed(null, getString(R.string.menu_favorites));
    }

    /**
     * Adapter for swiping Favorites to delete.
     */
    public class FavoritesAdapter extends SwipeToDeleteAdapter<Page, FavoritesAdapter.ViewHolder>
            implements OnItemClickListener<Page>, SwipeToDeleteAdapter.OnItemRemovedListener<Page> {

        public FavoritesAdapter(List<Page> data) {
            // Passes the list and the favorite_deleted string resource to the swipe-to-delete base
            // adapter.
            super(data, R.string.favorite_deleted);
            // The adapter is its own click and removal listener, so both callbacks are handled
            // below.
            setOnItemClickListener(this);
            setOnItemRemovedListener(this);
        }

        @Override
        public void onItemClick(Page item, int position) {
            // Passes the host the page found by id in preferences, not the stored favorite item
            // itself.
            mPageListener.onPageSelected(mPrefs.getPageById(item.id));
        }

        @Override
        public void onLongItemClick(Page item, int position) {/* no-op */}

        @Override
        public void onItemRemoved(Page item) {
            // Removal is done by toggling, which counts on the swiped item being a favorite at the
            // time.
            mPrefs.toggleFavorite(item);
            mAnalytics.sendPageFavoritedEvent(item, AnalyticsHelper.FavoritedType.UNFAVORITED);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // mDataset is the base adapter's list, built from the list passed to the constructor.
            final Page page = mDataset.get(position);

            // The card background is set to white on every bind, so each row's color is always set
            // the same way.
            holder.mCardView.setCardBackgroundColor(Color.WHITE);

            holder.mIconView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_file.key()));
            holder.mNameView.setText(page.name);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_favorites, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends SwipeToDeleteAdapter.ViewHolder {
            public IconTextView mIconView;
            public TextView mNameView;
            public CardView mCardView;

            public ViewHolder(View v) {
                super(v);
                mIconView = v.findViewById(R.id.image);
                mNameView = v.findViewById(R.id.name);
                // The root of item_favorites is cast to CardView, so that layout must keep a
                // CardView root.
                mCardView = (CardView) v;

                // The icon color is set once when the holder is created, not on each bind.
                mIconView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
            }
        }
    }
}
