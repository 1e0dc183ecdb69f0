package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ImageFragment;

import java.io.Serializable;

/**
 * An image with an optional caption. Also used for glyph images and carousel slides.
 */
public class Image extends Component {

    public Fields fields;

    /**
     * The caption when there is one, otherwise the component name (which may be null).
     */
    public String getAccessibilityLabel() {
        if (!TextUtils.isEmpty(fields.caption)) {
            return fields.caption;
        }
        return name;
    }

    @Override
    public Fragment getFragment() {
        return ImageFragment.newInstance(this);
    }

    /**
     * width and height are the image's size in pixels (0 when the JSON omits them).
     * PresizedImageView uses them to size itself before the image has loaded.
     */
    public static class Fields implements Serializable {
        public String url, caption;
        public int width, height;
    }
}
