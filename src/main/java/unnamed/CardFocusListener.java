/*
 * Callback for moving input focus among the card, expiry, CVC and postal fields, either through a
 * dedicated method or through focusField with one of the FocusTarget strings.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface CardFocusListener
{
  public abstract void focusField(String field);
  
  public abstract void focusCard();
  
  public abstract void focusExpiry();
  
  public abstract void focusCvc();
  
  public abstract void focusPostal();
  
  /**
   * SOURCE retention drops uses of this annotation at compile time, while its string constants
   * stay usable as ordinary values.
   */
  @Retention(RetentionPolicy.SOURCE)
  public static @interface FocusTarget
  {
    public static final String FOCUS_CARD = "focus_card";
    public static final String FOCUS_EXPIRY = "focus_expiry";
    public static final String FOCUS_CVC = "focus_cvc";
    public static final String FOCUS_POSTAL = "focus_postal";
  }
}
