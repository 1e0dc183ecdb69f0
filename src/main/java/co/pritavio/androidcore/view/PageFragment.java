/*
 * Shows one Page by adding a child fragment for each of its components that has all required data.
 * Children are added only on first creation, since a recreated fragment already holds them. The
 * page, its menu and the page or message it was opened from come in through serialized arguments.
 * It records the current menu and page in prefs, and times each visible stretch from onResume to
 * onPause. That time goes to analytics in seconds, with the page's origin.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;

public class PageFragment extends BaseFragment {

    private static final String TAG = PageFragment.class.getCanonicalName();

    private static final String ARG_PAGE = "PageFragment.Page";
    private static final String ARG_MENU = "PageFragment.Menu";
    private static final String ARG_FROM_PAGE = "PageFragment.FromPage";
    private static final String ARG_FROM_MESSAGE = "PageFragment.FromMessage";

    private Page mPage;
    private Menu mMenu;
    private Page mFromPage;
    private Message mFromMessage;
    private PreferenceHelper mPrefs;
    private OnPageSelectedListener mPageListener;
    private long mEnterTime;

    /**
     * The shorter overloads pass null for whichever origin, page or message, was not given.
     */
    public static PageFragment newInstance(Page page, Menu menu) {
        return newInstance(page, menu, null, null);
    }

    public static PageFragment newInstance(Page page, Menu menu, Message fromMessage) {
        return newInstance(page, menu, null, fromMessage);
    }

    public static PageFragment newInstance(Page page, Menu menu, Page fromPage) {
        return newInstance(page, menu, fromPage, null);
    }

    public static PageFragment newInstance(Page page, Menu menu, Page fromPage, Message fromMessage) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        args.putSerializable(ARG_MENU, menu);
        args.putSerializable(ARG_FROM_PAGE, fromPage);
        args.putSerializable(ARG_FROM_MESSAGE, fromMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceHelper.getInstance(getActivity());
        // onCreate resets the timer; onResume stamps the real start before any onPause can read
        // it.
        mEnterTime = 0;

        mPage = (Page) getArguments().getSerializable(ARG_PAGE);
        mMenu = (Menu) getArguments().getSerializable(ARG_MENU);
        mFromPage = (Page) getArguments().getSerializable(ARG_FROM_PAGE);
        mFromMessage = (Message) getArguments().getSerializable(ARG_FROM_MESSAGE);

        // Stored both here and in onResume, so prefs name whichever page fragment most recently
        // became active, including after returning to this one.
        mPrefs.setCurrentMenu(mMenu);
        mPrefs.setCurrentPage(mPage);

        // add the components as child fragments to the container
        if (savedInstanceState == null) {
            for (Component component : mPage.components) {
                // only add the child fragment if the component has all required data
                if (component.hasRequiredData()) {
                    // Each child is tagged with the component's id. commitAllowingStateLoss lets
                    // the add go through even after state has been saved.
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.component_container, component.getFragment(), component.id)
                            .commitAllowingStateLoss();
                } else {
                    Log.d(TAG, "component does not have required fields. name: "+component.name+", type: "+component.key);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnPageSelectedListener; any other host fails with a
        // ClassCastException.
        mPageListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPrefs.setCurrentMenu(mMenu);
        mPrefs.setCurrentPage(mPage);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mPage.name);
        // A page with no menu reports an empty menu name instead of passing null.
        mPageListener.onPageResumed(mPage, mMenu == null ? "" : mMenu.name);

        mEnterTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        long exitTime = System.currentTimeMillis();
        long total = exitTime - mEnterTime;

        // Milliseconds are divided by 1000d to give fractional seconds; for example, 2500 ms
        // visible reports 2.5.
        mAnalytics.sendPageViewedEvent(mPage, mFromPage, mFromMessage, total / 1000d);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }
}
