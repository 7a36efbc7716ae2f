/*
 * Library item fixed to the "BLAST" type, with a checked flag that starts false and is set and
 * read by callers.
 */
package unnamed;

public class BlastItem
  extends MessageLibraryItem
{
  private boolean checked;
  
  public BlastItem(ChatMessage message)
  {
    super("BLAST", message);
  }
  
  public boolean getChecked()
  {
    return checked;
  }
  
  public void setChecked(boolean checked)
  {
    this.checked = checked;
  }
}
