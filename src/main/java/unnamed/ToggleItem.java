/*
 * ChatItem carrying a single enabled flag, given at construction and changeable through
 * setEnabled.
 */
package unnamed;

public class ToggleItem
  extends ChatItem
{
  private boolean enabled;
  
  public ToggleItem(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public boolean getEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
}
