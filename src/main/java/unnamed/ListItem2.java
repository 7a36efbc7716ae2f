package unnamed;

/**
 * Common supertype of the rows in the contact detail list (header spacers and field rows).
 */
public class ListItem2 {
    public ListItem2() {}
}
