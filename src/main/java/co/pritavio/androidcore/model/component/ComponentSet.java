/*
 * Maps component type keys from JSON to the Component subclasses that parse them, through one
 * lazily created shared instance. The constructor seeds the built-in types, each keyed by its
 * simple class name except Html, which is keyed as "HTML". A lookup of an unknown key returns
 * ErrorComponent instead of null. registerComponents lets an app add its own types, and because
 * putAll overwrites equal keys it can also replace a built-in mapping.
 */
package co.pritavio.androidcore.model.component;

import java.util.HashMap;
import java.util.Map;

/**
 * Used for registering the component model classes that this library
 * recognizes while parsing json results.
 */
public class ComponentSet {

    private static ComponentSet mInstance;
    private final Map<String, Class<? extends Component>> mComponentSet = new HashMap<>();

    private ComponentSet() {
        mComponentSet.put(CalendarEvent.class.getSimpleName(), CalendarEvent.class);
        mComponentSet.put(Carousel.class.getSimpleName(), Carousel.class);
        mComponentSet.put(ChildrenCollection.class.getSimpleName(), ChildrenCollection.class);
        mComponentSet.put(ComponentCollection.class.getSimpleName(), ComponentCollection.class);
        mComponentSet.put(Markdown.class.getSimpleName(), Markdown.class);
        mComponentSet.put(Email.class.getSimpleName(), Email.class);
        mComponentSet.put(File.class.getSimpleName(), File.class);
        mComponentSet.put(Hero.class.getSimpleName(), Hero.class);
        // The key is "HTML", not the simple name "Html", so JSON carrying "Html" maps to
        // ErrorComponent unless an app registers that key.
        mComponentSet.put("HTML", Html.class);
        mComponentSet.put(Image.class.getSimpleName(), Image.class);
        mComponentSet.put(Link.class.getSimpleName(), Link.class);
        mComponentSet.put(LinkCollection.class.getSimpleName(), LinkCollection.class);
        mComponentSet.put(PageLink.class.getSimpleName(), PageLink.class);
        mComponentSet.put(Phone.class.getSimpleName(), Phone.class);
        mComponentSet.put(PointOfInterest.class.getSimpleName(), PointOfInterest.class);
        mComponentSet.put(Video.class.getSimpleName(), Video.class);
    }

    public static ComponentSet getInstance() {
        if (mInstance == null) {
            mInstance = new ComponentSet();
        }
        return mInstance;
    }

    public Class getComponentClass(String key) {
        Class componentClass = mComponentSet.get(key);
        if (componentClass == null) {
            componentClass = ErrorComponent.class;
        }
        return componentClass;
    }

    public void registerComponents(Map<String, Class<? extends Component>> components) {
        mComponentSet.putAll(components);
    }

}
