package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.HeroFragment;

import java.io.Serializable;

/**
 * Hero banner wrapping one Image or Carousel component.
 */
public class Hero extends Component {

    public Fields fields;

    @Override
    public Fragment getFragment() {
        return HeroFragment.newInstance(this);
    }

    public static class Fields implements Serializable {
        public Component component;
    }
}
