package unnamed;

import java.util.ArrayList;

/**
 * Events from the media picker to its host.
 */
public interface MediaCallback
{
  public abstract void onReady();
  
  public abstract void onClose();
  
  public abstract void onOpenGallery();
  
  public abstract void onOpenFiles();
  
  public abstract void onOpenCamera();
  
  /**
   * The id and name are passed with the list of messages that were sent.
   */
  public abstract void onMediaSent(String id, String name, ArrayList<Message3> messages);
  
  public abstract void onItemSelected(MediaItem2 item);
}
