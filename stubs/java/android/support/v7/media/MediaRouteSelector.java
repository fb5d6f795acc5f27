// Stand-in for mediarouter-v7's MediaRouteSelector: the control categories of the routes an app wants.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            // A null category is stored here; mediarouter's builder throws
            // IllegalArgumentException for it.
            if (!controlCategories.contains(category))
                controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}
