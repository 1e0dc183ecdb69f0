/*
 * Displays a component's raw HTML string inside a WebView. The Html model is written to the
 * arguments bundle by newInstance and read back in onCreate, before onCreateView renders it.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Html;
import co.pritavio.androidcore.view.BaseFragment;

public class HtmlFragment extends BaseFragment {

    private static final String ARG_HTML = "HtmlFragment.Html";

    private Html mHtml;

    public static HtmlFragment newInstance(Html html) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_HTML, html);
        fragment.setArguments(args);
        return fragment;
    }

    public HtmlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHtml = (Html) getArguments().getSerializable(ARG_HTML);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_html, container, false);

        WebView htmlView = view.findViewById(R.id.html);
        // The markup is loaded as a string, with MIME type text/html and UTF-8 encoding. No base
        // URL or history URL is given, so relative links and images in the HTML have no base to
        // resolve against.
        htmlView.loadDataWithBaseURL(null, mHtml.fields.html, "text/html", "utf-8", null);

        return view;
    }

}
