package co.pritavio.androidcore.view.custom;

import android.content.Context;

import com.joanzapata.iconify.Icon;

/**
 * Iconify's icon drawable, for an Icon value (such as FontAwesomeIcons.fa_file) or an icon key
 * (a glyph name such as "fa-file"). color returns this type so calls can be chained.
 */
public class IconDrawable extends com.joanzapata.iconify.IconDrawable {

    public IconDrawable(Context context, Icon icon) {
        super(context, icon);
    }

    /**
     * @param glyph an Iconify key, "fa-" followed by the icon name. An unknown key throws
     *              IllegalArgumentException.
     */
    public IconDrawable(Context context, String glyph) {
        super(context, glyph);
    }

    @Override
    public IconDrawable color(int color) {
        super.color(color);
        return this;
    }
}
