/*
 * Lists the menu entries below the current page as a grid or a list and forwards a tapped entry to
 * the host activity. onCreate reads the current page from preferences, looks up its children in
 * the application's menu structures, and then reads the collection settings. onCreateView builds
 * the RecyclerView with a layout that matches the presentation, and the inner adapter binds each
 * Menu to a name and an icon. The host must implement OnPageSelectedListener, which onAttach
 * captures and each tap uses. A grid is rebuilt on configuration change so that its column count
 * follows the current resources.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.component.ChildrenCollection;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.GridDividerItemDecoration;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays all children of the current page as simple grid or list.
 */
public class ChildrenCollectionFragment extends BaseFragment {
    private static final String ARG_CHILDREN_COLLECTION =
            "ChildrenCollectionFragment.ChildrenCollection";

    private OnPageSelectedListener mPageClickListener;
    private List<Menu> mChildren;
    /**
     * mChildren is filled once in onCreate, and the adapter reads it for both its item count and
     * its item lookups.
     */
    private ChildrenCollection mChildrenCollection;
    private RecyclerView mRecyclerView;
    /**
     * Holds the divider decoration currently attached, so that a rebuild can remove it before
     * adding a new one.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    public static ChildrenCollectionFragment newInstance(
            ChildrenCollection childrenCollection) {
        ChildrenCollectionFragment fragment = new ChildrenCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHILDREN_COLLECTION, childrenCollection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pageId = mPrefs.getCurrentPage().id;
        // Children are computed before the arguments are read, from the current page stored in
        // preferences rather than from the collection itself.
        mChildren = getChildren(pageId);

        if (getArguments() != null) {
            mChildrenCollection = (ChildrenCollection) getArguments().getSerializable(
                    ARG_CHILDREN_COLLECTION);
            if (mChildrenCollection.fields.presentation == null) {
                // A missing presentation falls back to the string "list" before any layout
                // decision is made.
                mChildrenCollection.fields.presentation = "list";
            }

        }
    }

    /**
     * The home page returns the top-level structures directly. Any other page is searched for in
     * the tree, and a page that is not found gives an empty list, so this method never returns
     * null.
     */
    private List<Menu> getChildren(String pageId) {
        // If only home page, return the structure
        if (pageId.equals(mPrefs.getHomePage().id)) {
            return mPrefs.getApplication().structures;
        }

        // Otherwise find the list of children and return them.
        List<Menu> children = getChildrenRecursive(pageId, mPrefs.getApplication().structures);
        if (children != null) {
            return children;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the children of the first Menu whose page field equals pageId. Each level is scanned
     * in full before any subtree is searched, and subtrees are then searched in order. For
     * example, with [A having child X for page p, B for page p], the result is B's children
     * because B sits on the first level. Returns null when nothing matches.
     */
    private List<Menu> getChildrenRecursive(String pageId, List<Menu> menuItems) {
        // Check if the root item matches
        for (Menu menuItem : menuItems) {
            if (menuItem.page.equals(pageId)) {
                return menuItem.children;
            }
        }

        // If it doesn't, check the children recursively
        for (Menu menuItem : menuItems) {
            List<Menu> children = getChildrenRecursive(pageId, menuItem.children);
            if (children != null) {
                return children;
            }
        }

        // If not found, return null.
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPageClickListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The grid column count comes from resources, which can differ by configuration, so the
        // grid is rebuilt here; the list layout needs no rebuild.
        if (mChildrenCollection.isGrid()) {
            initializeGridLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.component_children_collection, container, false);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);

        ChildrenCollectionAdapter adapter = new ChildrenCollectionAdapter(new OnItemClickListener<Menu>() {
            @Override
            public void onItemClick(Menu item, int position) {
                // A tap passes the selected Menu and the current page to the host activity.
                mPageClickListener.onMenuSelected(item, mPrefs.getCurrentPage());
            }

            @Override
            public void onLongItemClick(Menu item, int position) {
            }
        });

        // Initialize layout (grid or list)
        if (mChildrenCollection.isGrid()) {
            initializeGridLayout();
        } else {
            initializeListLayout();
        }
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(adapter);
        return rootView;
    }

    private void initializeGridLayout() {
        // The same column count is given to the layout manager and to the divider decoration, so
        // the dividers line up with the columns.
        int columns = getResources().getInteger(R.integer.children_collection_columns);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));

        // Removing the previous decoration keeps repeated calls, such as those from configuration
        // changes, from stacking dividers.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        mItemDecoration = new GridDividerItemDecoration(
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple),
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple),
                columns);
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    private void initializeListLayout() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The list layout has no dividers, so any grid decoration is detached.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
    }

    public class ChildrenCollectionAdapter extends RecyclerView.Adapter<ChildrenCollectionAdapter.ViewHolder> {
        private OnItemClickListener<Menu> mListener;

        public ChildrenCollectionAdapter(OnItemClickListener<Menu> listener) {
            super();
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mChildren.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // viewType is not used; the item layout is chosen from the collection's grid setting.
            if (mChildrenCollection.isGrid()) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_children_collection_grid, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_children_collection_list, parent, false);
            }
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Menu menu = mChildren.get(position);

            viewHolder.mNameView.setText(menu.name);

            // The icon comes from the glyph image first, then the glyph name, then a generic file
            // icon, and each is tinted with the menu's color.
            int iconColor = ColorHelper.getColor(getActivity(), menu.color);
            // A recycled holder may still carry an earlier item's tint and image load.
            Picasso.with(getActivity()).cancelRequest(viewHolder.mIconView);
            viewHolder.mIconView.clearColorFilter();
            if (menu.glyph_image != null) {
                Picasso.with(getActivity())
                        .load(menu.glyph_image.fields.url)
                        .placeholder(R.drawable.spinning_progress)
                        .into(viewHolder.mIconView);

                // The color filter applies to whatever drawable the view holds, so both the
                // placeholder and the loaded image are tinted.
                viewHolder.mIconView.setColorFilter(iconColor);
            } else if (!TextUtils.isEmpty(menu.glyph)) {
                IconDrawable drawable = new IconDrawable(getActivity(), menu.glyph).color(
                        iconColor);
                viewHolder.mIconView.setImageDrawable(drawable);
            } else {
                IconDrawable drawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_file)
                        .color(iconColor);
                viewHolder.mIconView.setImageDrawable(drawable);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView mIconView;
            public TextView mNameView;

            public ViewHolder(View v) {
                super(v);
                mIconView = v.findViewById(R.id.glyph);
                mNameView = v.findViewById(R.id.name);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read at click time so that it matches the adapter's current data
                // rather than the position at bind time.
                int position = getAdapterPosition();
                mListener.onItemClick(mChildren.get(position), position);
            }
        }
    }
}
