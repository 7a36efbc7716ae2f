package unnamed;

/**
 * The text of one search request; results are handed back with the query that produced them.
 */
public class SearchQuery {
    private String text;

    public SearchQuery(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
