/*
 * Turns a component's Markdown text into HTML with the commonmark library and shows that HTML in a
 * WebView. The text arrives through newInstance and is read back in onCreate, and the conversion
 * runs again each time the view is created.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Markdown;
import co.pritavio.androidcore.view.BaseFragment;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Renders a component's Markdown text to HTML and shows it in a WebView.
 */
public class MarkdownFragment extends BaseFragment {

    private static final String ARG_MARKDOWN = "MarkdownFragment.Markdown";

    private Markdown mMarkdown;

    public static MarkdownFragment newInstance(Markdown markdown) {
        MarkdownFragment fragment = new MarkdownFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MARKDOWN, markdown);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * Markdown travels in the arguments Bundle instead of as a constructor parameter.
     */
    public MarkdownFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMarkdown = (Markdown) getArguments().getSerializable(ARG_MARKDOWN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_html, container, false);

        // A new parser and renderer are built on every call; for example "# Title" parses to a
        // heading node that renders as "<h1>Title</h1>".
        Node document = Parser.builder().build().parse(mMarkdown.fields.markdown);
        String html = HtmlRenderer.builder().build().render(document);

        WebView htmlView = view.findViewById(R.id.html);
        // With a null base URL the WebView uses about:blank as the base, and the encoding is given
        // because the HTML is passed in as a string.
        htmlView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        return view;
    }

}
