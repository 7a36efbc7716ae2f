package unnamed;

/**
 * Section header of the card rows, with an optional description.
 */
public final class CardSectionItem extends BillingBaseItem {
    private String description;

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }
}
