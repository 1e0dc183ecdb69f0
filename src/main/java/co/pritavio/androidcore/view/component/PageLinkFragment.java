/*
 * Displays one PageLink component as a row with an icon and its name, and turns a tap into
 * navigation. The PageLink arrives through newInstance and onCreate, while onAttach keeps the host
 * activity as an OnPageSelectedListener. On a tap, the target page is looked up by id in mPrefs
 * and handed to the host together with the page that mPrefs reports as current, so the host knows
 * which page was left.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * Shows a PageLink component with its glyph and name. Tapping asks the host to show the linked
 * page, with the current page as the one being left.
 */
public class PageLinkFragment extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the PageLink and from which onCreate reads it.
     */
    private static final String ARG_PAGE_LINK = "PageLinkFragment.PageLink";

    private PageLink mPageLink;
    /**
     * Set in onAttach, which runs before onCreateView, so the click listener can rely on it.
     */
    private OnPageSelectedListener mPageSelectedListener;

    public static PageLinkFragment newInstance(PageLink pageLink) {
        PageLinkFragment fragment = new PageLinkFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE_LINK, pageLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPageLink = (PageLink) getArguments().getSerializable(ARG_PAGE_LINK);
        }
    }

    @Override
    public void onAttach(Context context) {
        // If the host does not implement the interface, the cast below throws ClassCastException
        // during attach.
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener.
        mPageSelectedListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.component_generic, container, false);

        IconTextView imageView = rootView.findViewById(R.id.image);
        TextView nameView = rootView.findViewById(R.id.name);
        TextView dataView = rootView.findViewById(R.id.data);

        // Falls back to a file icon when the component has no glyph; TextUtils.isEmpty treats both
        // null and "" as missing.
        String glyph = TextUtils.isEmpty(mPageLink.fields.glyph)
                ? FontAwesomeIcons.fa_file.key() : mPageLink.fields.glyph;
        imageView.setText(Utils.getBracketedIconifyString(glyph));
        imageView.setTextColor(ColorHelper.getColor(getActivity(), mPageLink.fields.color));

        nameView.setText(mPageLink.name);
        // A page link has no address to show.
        dataView.setVisibility(View.GONE);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageLink.recordActionEvent(mAnalytics, mPrefs);
                // The page is looked up at tap time rather than when the view is built, so it
                // reflects whatever mPrefs holds at that moment.
                Page page = mPrefs.getPageById(mPageLink.fields.page_id);
                // Passing the current page picks the overload for a page reached from another
                // page.
                mPageSelectedListener.onPageSelected(page, mPrefs.getCurrentPage());
            }
        });
        return rootView;
    }
}
