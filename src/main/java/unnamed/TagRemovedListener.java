/*
 * Callback notified with the payment tag that was removed.
 */
package unnamed;

import androidx.annotation.NonNull;

public interface TagRemovedListener {
    void onTagRemoved(@NonNull PaymentTagItem.Tag paymentTag);
}
