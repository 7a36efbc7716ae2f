/*
 * The contract for a payment that can check its own fields and then be sent with a callback.
 */
package unnamed;

import android.content.Context;

public interface Payable {
    ValidationResult validate();

    void pay(PayCallback callback, Context context);
}
