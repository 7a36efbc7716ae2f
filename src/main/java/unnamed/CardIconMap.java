package unnamed;

import com.stripe.android.model.Card;

import java.util.Map;

/**
 * Card brand name (as the card service names it) to the drawable of its logo.
 */
public final class CardIconMap {
    public static final Map<String, Integer> BRAND_ICONS = Card.BRAND_RESOURCE_MAP;

    private CardIconMap() {
    }
}
