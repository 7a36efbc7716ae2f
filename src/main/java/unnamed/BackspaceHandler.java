package unnamed;

import com.allara.teamwork.ui.module.payment.view.StripeEditText;

/**
 * Backspace handler bound to one field. It trims that field and refocuses it.
 */
public class BackspaceHandler
  implements StripeEditText.BackspaceListener
{
  private StripeEditText editText;
  
  public BackspaceHandler(StripeEditText editText)
  {
    this.editText = editText;
  }
  
  // Drops the last character of the target field and moves the cursor back to its end
  @Override
  public void onBackspace()
  {
    String text = editText.getText().toString();
    // A text of length 0 or 1 is left unchanged. For example, "42" becomes "4", but "4" stays "4".
    if (text.length() > 1) {
      editText.setText(text.substring(0, text.length() - 1));
    }
    editText.requestFocus();
    // Sets the cursor to the end even when no character was removed.
    editText.setSelection(editText.length());
  }
}
