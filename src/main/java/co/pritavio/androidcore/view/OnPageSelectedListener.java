package co.pritavio.androidcore.view;

import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;

/**
 * Implemented by the activity that hosts pages. Fragments cast their host to this interface on
 * attach and report through it which page or menu to open, and which screen is showing.
 */
public interface OnPageSelectedListener {

    /**
     * Opens a page with no page it was reached from.
     */
    void onPageSelected(Page page);

    /**
     * Opens a page reached from an inbox message.
     */
    void onPageSelected(Page page, Message message);

    /**
     * Opens a page reached from another page, such as a page link on fromPage.
     */
    void onPageSelected(Page page, Page fromPage);

    /**
     * Opens a menu (and its page) chosen on fromPage.
     */
    void onMenuSelected(Menu menu, Page fromPage);

    /**
     * Called when a screen resumes. page is null for screens that are not pages (favorites,
     * messages, settings); title is what the toolbar shows.
     */
    void onPageResumed(Page page, String title);
}
