package unnamed;

import java.util.ArrayList;

/**
 * A search request that also names the message types to search, in place of the types the search
 * was prepared with.
 */
public class FilteredSearchQuery extends SearchQuery {
    private ArrayList<String> messageTypes;

    public FilteredSearchQuery(String text, ArrayList<String> messageTypes) {
        super(text);
        this.messageTypes = messageTypes;
    }

    public ArrayList<String> getMessageTypes() {
        return messageTypes;
    }
}
