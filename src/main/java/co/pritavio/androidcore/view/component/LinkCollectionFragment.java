/*
 * Shows a link collection in a RecyclerView, as a single-column list or as a grid with dividers,
 * depending on the collection's presentation. Taps are dispatched on each component's string key:
 * "Link" opens its URL through handleLink, and "PageLink" resolves a page through mPrefs and hands
 * it to the host's OnPageSelectedListener. An action event is recorded before either. The adapter
 * reads the layout mode again to pick each row's layout. The grid is rebuilt on configuration
 * changes, so the column count is read afresh from resources each time. The collection comes from
 * the arguments bundle, and the listener is captured in onAttach.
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
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.GridDividerItemDecoration;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.squareup.picasso.Picasso;

public class LinkCollectionFragment extends BaseFragment {

    private static final String ARG_LINK_COLLECTION = "LinkCollectionFragment.LinkCollection";

    private LinkCollection mLinkCollection;

    private OnPageSelectedListener mPageClickListener;

    private RecyclerView mRecyclerView;
    /**
     * Holds the current grid divider decoration so it can be removed before a replacement is
     * added, or when switching to a list.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    public static LinkCollectionFragment newInstance(LinkCollection component) {
        LinkCollectionFragment fragment = new LinkCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LINK_COLLECTION, component);
        fragment.setArguments(args);
        return fragment;
    }

    public LinkCollectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLinkCollection = (LinkCollection) getArguments().getSerializable(ARG_LINK_COLLECTION);
            // A missing presentation is stored as "list" on the model before any layout decision
            // is made from it.
            if (mLinkCollection.fields.presentation == null) {
                mLinkCollection.fields.presentation = "list";
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener, or this cast throws
        // ClassCastException on attach.
        mPageClickListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The framework calls this only when the host handles the change itself instead of being
        // recreated. The grid is rebuilt so a column count that differs between configurations
        // takes effect. A list needs no rebuild.
        super.onConfigurationChanged(newConfig);
        if (mLinkCollection.isGrid()) {
            initializeGridLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_children_collection, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);

        LinkCollectionAdapter adapter = new LinkCollectionAdapter(new OnItemClickListener<Component>() {
            @Override
            public void onItemClick(Component component, int position) {
                // Recorded for every tap, before the key is examined, so even keys with no
                // matching branch still log an event.
                component.recordActionEvent(mAnalytics, mPrefs);
                // Only "Link" and "PageLink" navigate. Any other key does nothing beyond the
                // event.
                switch (component.key) {
                    case "Link":
                        Link link = (Link) component;
                        handleLink(link.fields.url);
                        break;

                    case "PageLink":
                        PageLink pageLink = (PageLink) component;
                        Page page = mPrefs.getPageById(pageLink.fields.page_id);
                        mPageClickListener.onPageSelected(page, mPrefs.getCurrentPage());
                        break;
                }
            }

            @Override
            public void onLongItemClick(Component component, int position) {
                // do nothing
            }
        });

        if (mLinkCollection.isGrid()) {
            initializeGridLayout();
        } else {
            initializeListLayout();
        }

        // With nested scrolling off, the list does not scroll on its own inside an enclosing
        // scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    private void initializeGridLayout() {
        // The column count comes from an integer resource, so it can vary by configuration. The
        // same value is passed to the divider decoration so the decoration matches the layout
        // manager.
        int columnCount = getResources().getInteger(R.integer.children_collection_columns);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));

        // The old decoration is removed before adding a new one. Without this, each rebuild, for
        // example on every rotation, would stack another set of dividers.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }

        mItemDecoration = new GridDividerItemDecoration(
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple),
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple),
                columnCount);

        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    private void initializeListLayout() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Switching to a list drops any grid dividers. No decoration is added for lists.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
    }

    public class LinkCollectionAdapter extends RecyclerView.Adapter<LinkCollectionAdapter.ViewHolder> {

        private OnItemClickListener<Component> mListener;

        public LinkCollectionAdapter(OnItemClickListener<Component> listener) {
            mListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Every row uses the same layout at any one time, picked by the collection's
            // presentation, so viewType is not consulted.
            if (mLinkCollection.isGrid()) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_children_collection_grid, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_children_collection_list, parent, false);
            }

            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mLinkCollection.fields.links.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Rows index directly into fields.links, the same list getItemCount sizes.
            Component component = mLinkCollection.fields.links.get(position);

            holder.mNameView.setText(component.name);

            // Both link kinds carry the same colour, glyph and glyph image fields, read here
            // through their concrete types.
            switch (component.key) {
                case "Link":
                    Link link = (Link) component;
                    bindIcon(holder, link.fields.color, link.fields.glyph, link.fields.glyph_image);
                    break;

                case "PageLink":
                    PageLink pageLink = (PageLink) component;
                    bindIcon(holder, pageLink.fields.color, pageLink.fields.glyph, pageLink.fields.glyph_image);
                    break;
            }
        }

        private void bindIcon(ViewHolder holder, String color, String glyph, Image glyphImage) {
            // Converts the model's colour string into a colour int through ColorHelper, for use as
            // either a tint or a glyph colour.
            int colorInt = ColorHelper.getColor(getActivity(), color);
            // A recycled holder may still carry an earlier item's tint and image load.
            Picasso.with(getActivity()).cancelRequest(holder.mIconView);
            holder.mIconView.clearColorFilter();

            // The icon source is chosen in this order: a glyph image is loaded and tinted with the
            // colour filter, otherwise a non-empty named glyph is drawn as an IconDrawable,
            // otherwise a generic file icon is drawn. All three use the same colour.
            if (glyphImage != null) {
                Picasso.with(getActivity())
                        .load(glyphImage.fields.url)
                        .placeholder(R.drawable.spinning_progress)
                        .into(holder.mIconView);
                holder.mIconView.setColorFilter(colorInt);
            } else if (!TextUtils.isEmpty(glyph)) {
                IconDrawable icon = new IconDrawable(getActivity(), glyph).color(colorInt);
                holder.mIconView.setImageDrawable(icon);
            } else {
                IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_file).color(colorInt);
                holder.mIconView.setImageDrawable(icon);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView mIconView;
            public TextView mNameView;

            public ViewHolder(View view) {
                super(view);

                mIconView = view.findViewById(R.id.glyph);
                mNameView = view.findViewById(R.id.name);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at creation,
                        // because the holder may have been rebound to another item since then.
                        int position = getAdapterPosition();
                        mListener.onItemClick(mLinkCollection.fields.links.get(position), position);
                    }
                });
            }
        }

    }

}
