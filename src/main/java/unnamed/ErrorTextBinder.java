/*
 * Passes StripeEditText error reports on to a Material TextInputLayout, which shows the message or
 * clears the error when the message is null.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.allara.teamwork.ui.module.payment.view.StripeEditText;

public class ErrorTextBinder implements StripeEditText.ErrorListener {
    TextInputLayout inputLayout;

    public ErrorTextBinder(TextInputLayout inputLayout){
        this.inputLayout = inputLayout;
    }
    @Override
    public void showError(@Nullable String error) {
        // Disabling error mode removes the message shown before; a later non-null error turns it
        // back on through setError.
        if(error == null){
            inputLayout.setErrorEnabled(false);
        }else {
            inputLayout.setError(error);
        }

    }
}
