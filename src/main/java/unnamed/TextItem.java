/*
 * ChatItem holding one text string, set once at construction.
 */
package unnamed;

public class TextItem
  extends ChatItem
{
  private String text;
  
  public TextItem(String text)
  {
    this.text = text;
  }
  
  public String getText()
  {
    return text;
  }
}
