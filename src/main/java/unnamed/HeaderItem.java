package unnamed;

/**
 * Header row in the FieldListItem list. It holds no state.
 */
public class HeaderItem extends FieldListItem {


    public HeaderItem() {
    }

}
