package unnamed;

/**
 * List row with a title.
 */
public class TitledItem {
    private final String title;

    public TitledItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
