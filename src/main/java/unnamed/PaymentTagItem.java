package unnamed;

import java.util.ArrayList;

/**
 * Row of tags, each reported by its index when tapped.
 */
public final class PaymentTagItem extends PaymentBaseItem {
    private final ArrayList<Tag> tags;

    public PaymentTagItem(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public final ArrayList<Tag> getTags() {
        return tags;
    }

    public static final class Tag {
        private final String tagTitle;

        public Tag(String tagTitle) {
            this.tagTitle = tagTitle;
        }

        public final String getTagTitle() {
            return tagTitle;
        }
    }
}
