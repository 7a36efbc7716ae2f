package unnamed;

/**
 * Summary row in the FieldListItem list. It holds no state.
 */
public class StorageSummaryItem extends FieldListItem {


    public StorageSummaryItem() {
    }

}
