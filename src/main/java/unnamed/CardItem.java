package unnamed;

import com.stripe.android.model.Card;

/**
 * Billing row of one saved card. An editable row opens the card editor and shows the default
 * label; otherwise the row can be selected. The last row has no divider.
 */
public final class CardItem extends BillingBaseItem {
    private final Card card;
    private boolean isSelected;
    private boolean isDefault;
    private boolean isEditable;
    private boolean isLast;

    public CardItem(Card card) {
        this.card = card;
    }

    public final Card getCard() {
        return card;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public final void setSelected(boolean selected) {
        isSelected = selected;
    }

    public final boolean isDefault() {
        return isDefault;
    }

    public final void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public final boolean isEditable() {
        return isEditable;
    }

    public final void setEditable(boolean editable) {
        isEditable = editable;
    }

    public final boolean isLast() {
        return isLast;
    }

    public final void setLast(boolean last) {
        isLast = last;
    }
}
