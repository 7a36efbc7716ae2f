package unnamed;

/**
 * Header row in the ListItem2 list. It holds no state.
 */
public class HeaderItem extends ListItem2 {


    public HeaderItem() {
    }

}
