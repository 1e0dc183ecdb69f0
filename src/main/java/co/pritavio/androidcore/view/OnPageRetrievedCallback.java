package co.pritavio.androidcore.view;

import co.pritavio.androidcore.model.Page;

/**
 * Answer of PreferenceHelper.getPageByIdAsync: the page, from storage or from the server, or a
 * failure.
 */
public interface OnPageRetrievedCallback {
    void onPageRetrieved(Page page);
    void onPageRetrieveFailed();
}
