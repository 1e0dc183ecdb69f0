package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.CarouselFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carousel component: images that advance every scroll_interval seconds, each with an optional
 * title, caption and link.
 */
public class Carousel extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return CarouselFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        /**
         * Seconds between slides.
         */
        public int scroll_interval;
        public List<CarouselItem> items = new ArrayList<>();

        /**
         * One slide. link is a Link or a PageLink component, read through its "key".
         */
        public static class CarouselItem implements Serializable {

            public ItemFields fields;

            public static class ItemFields implements Serializable {
                public String title, caption;
                public Image image;
                public Component link;
            }
        }
    }
}
