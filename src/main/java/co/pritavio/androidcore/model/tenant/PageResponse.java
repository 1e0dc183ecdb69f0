package co.pritavio.androidcore.model.tenant;

import co.pritavio.androidcore.model.Page;

/**
 * A single content page fetched on its own.
 */
public class PageResponse {

    public Page page;

}
