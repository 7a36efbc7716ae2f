package unnamed;

import com.stripe.android.model.Source;

/**
 * Billing row of a card source chosen for this payment.
 */
public final class CardSourceItem extends BillingBaseItem {
    private final Source source;
    private boolean isSelected;
    private boolean isDefault;
    private boolean isEditable;
    private boolean isLast;

    public CardSourceItem(Source source) {
        this.source = source;
    }

    public final Source getSource() {
        return source;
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
