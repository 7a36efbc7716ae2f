/*
 * ChatItem wrapping a ChatMessage with a type string fixed at construction and a downloaded flag
 * that starts false and can be changed. BlastItem and FileItem pass "BLAST" and "FILE". MediaType
 * lists the five type strings, and SelectionActionMode compares against "LINK".
 */
package unnamed;

public class MessageLibraryItem
  extends ChatItem
{
  private boolean downloaded;
  private String type;
  private ChatMessage message;
  
  public MessageLibraryItem(String type, ChatMessage message)
  {
    this.type = type;
    this.message = message;
  }
  
  public String getType()
  {
    return type;
  }
  
  public ChatMessage getMessage()
  {
    return message;
  }
  
  public boolean getDownloaded()
  {
    return downloaded;
  }
  
  public void setDownloaded(boolean downloaded)
  {
    this.downloaded = downloaded;
  }
  
  public class MediaType
  {
    public static final String MEDIA = "MEDIA";
    public static final String FILE = "FILE";
    public static final String LOCATION = "LOCATION";
    public static final String LINK = "LINK";
    public static final String BLAST = "BLAST";
    
    public MediaType() {}
  }
}
