package unnamed;

import java.util.ArrayList;

/**
 * Events pushed by the message library activity to its tab fragments: search, selection and
 * delete.
 */
public interface MediaCallback
{
  public abstract void onReady();
  
  /**
   * The search view was expanded or collapsed; the empty view is brought up to date.
   */
  public abstract void onSearchStateChanged();
  
  public abstract void onOpenGallery();
  
  /**
   * Rebinds every row, e.g. after the selection was cleared.
   */
  public abstract void refreshList();
  
  /**
   * The search was closed; the full list is shown again.
   */
  public abstract void onSearchCleared();
  
  /**
   * Search results: the keyword, the history type they belong to (BLAST, FILE_OTHERS, TEXT_LINK,
   * LOCATION) and the matching messages. An empty keyword restores the full list.
   */
  public abstract void onSearchResults(String keyword, String type, ArrayList<ChatMessage> messages);
  
  /**
   * The item's message was deleted; its row is removed.
   */
  public abstract void onItemDeleted(MessageLibraryItem item);
}
