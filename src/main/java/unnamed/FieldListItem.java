package unnamed;

/**
 * Common supertype of the rows in the contact detail list (header spacers and field rows).
 */
public class FieldListItem {
    public FieldListItem() {}
}
