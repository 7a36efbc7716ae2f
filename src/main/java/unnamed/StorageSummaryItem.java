package unnamed;

/**
 * Summary row in the ListItem2 list. It holds no state.
 */
public class StorageSummaryItem extends ListItem2 {


    public StorageSummaryItem() {
    }

}
