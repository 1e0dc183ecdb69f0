/*
 * Resolves brand colors from stored tenant data, trying the application theme first, then the
 * public config, then a fixed default, and builds a selection-aware color list from them.
 */
package co.pritavio.androidcore;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.tenant.PublicConfig;

public class ColorHelper {
    private static final String TAG = ColorHelper.class.getCanonicalName();

    /**
     * Any failure at one level, such as a null theme or a string that Color.parseColor rejects, is
     * caught and falls through to the next source. For example, with no application and a config
     * color of #FF0000, the result is red.
     */
    public static int getPrimaryColor(Context context) {
        PreferenceHelper instance = PreferenceHelper.getInstance(context);

        Application application = instance.getApplication();
        if (application != null) {
            try {
                return Color.parseColor(application.theme.primary_color);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        PublicConfig config = instance.getConfig();
        if (config != null) {
            try {
                return Color.parseColor(config.public_brand.primary_color);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        // default to blue
        return Color.BLUE;
    }

    /**
     * Follows the same order as the primary color but ends at Color.GREEN.
     */
    public static int getSecondaryColor(Context context) {
        PreferenceHelper instance = PreferenceHelper.getInstance(context);

        Application application = instance.getApplication();
        if (application != null) {
            try {
                return Color.parseColor(application.theme.secondary_color);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        PublicConfig config = instance.getConfig();
        if (config != null) {
            try {
                return Color.parseColor(config.public_brand.secondary_color);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        // default to green
        return Color.GREEN;
    }

    /**
     * An unparseable color string gives the brand primary color instead of an error.
     */
    public static int getColor(Context context, String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return getPrimaryColor(context);
        }
    }

    public static ColorStateList getPrimaryColorStateList(Context context) {
        // ColorStateList takes the first state set that matches, and the empty set matches
        // anything, so it must stay last. A selected view gets the primary color, and any other
        // view gets the drawer icon color.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{}
        };

        int[] colors = new int[]{
                getPrimaryColor(context),
                ContextCompat.getColor(context, R.color.material_drawer_primary_icon)
        };

        return new ColorStateList(states, colors);
    }

}
