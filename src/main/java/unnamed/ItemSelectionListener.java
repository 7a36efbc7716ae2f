/*
 * Single-method callback handed the MessageLibraryItem that was selected.
 */
package unnamed;

public interface ItemSelectionListener
{
  public abstract void onItemSelected(MessageLibraryItem item);
}
