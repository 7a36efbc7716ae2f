/*
 * Process-wide event hub for the media library. One static instance holds the listeners, and
 * static methods fan each event out to every registered listener in the order they were added. The
 * active flag records whether resume or pause ran last. When a listener is added while the hub is
 * active, resume runs again, and it calls onResume on every listener, not only the new one. The
 * copy-on-write list lets a listener add or remove listeners during a broadcast without disturbing
 * the iteration in progress.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaNotifier
{
  private static MediaNotifier instance = new MediaNotifier();
  /**
   * Each iterator walks a snapshot, so a listener removed in the middle of a broadcast still
   * receives the event that is being sent.
   */
  private final CopyOnWriteArrayList<MediaNotifier.MediaListener> listeners = new CopyOnWriteArrayList();
  /**
   * Starts false and is changed only by resume and pause.
   */
  private boolean active;
  
  public MediaNotifier() {}
  
  public static void addListener(MediaNotifier.MediaListener listener)
  {
    // Null and duplicate listeners are ignored, so each listener appears in the list at most once.
    if ((listener != null) && (!instance.listeners.contains(listener)))
    {
      instance.listeners.add(listener);
      if (instance.active) {
        resume();
      }
    }
  }
  
  public static void removeListener(MediaNotifier.MediaListener listener)
  {
    instance.listeners.remove(listener);
  }
  
  public static void resume()
  {
    MediaNotifier notifier = instance;
    notifier.active = true;
    Iterator<MediaNotifier.MediaListener> iterator = notifier.listeners.iterator();
    while (iterator.hasNext())
    {
      MediaNotifier.MediaListener listener = iterator.next();
      listener.onResume();
    }
  }
  
  public static void pause()
  {
    MediaNotifier notifier = instance;
    notifier.active = false;
    Iterator<MediaNotifier.MediaListener> iterator = notifier.listeners.iterator();
    while (iterator.hasNext())
    {
      MediaNotifier.MediaListener listener = iterator.next();
      listener.onPause();
    }
  }
  
  public static void notifyAdded(MessageLibraryItem item)
  {
    Iterator<MediaNotifier.MediaListener> iterator = instance.listeners.iterator();
    while (iterator.hasNext())
    {
      MediaNotifier.MediaListener listener = iterator.next();
      listener.onAdded(item);
    }
  }
  
  public static void notifyRemoved(MessageLibraryItem item)
  {
    Iterator<MediaNotifier.MediaListener> iterator = instance.listeners.iterator();
    while (iterator.hasNext())
    {
      MediaNotifier.MediaListener listener = iterator.next();
      listener.onRemoved(item);
    }
  }
  
  public static void notifyUpdated(MessageLibraryItem item)
  {
    Iterator<MediaNotifier.MediaListener> iterator = instance.listeners.iterator();
    while (iterator.hasNext())
    {
      MediaNotifier.MediaListener listener = iterator.next();
      listener.onUpdated(item);
    }
  }
  
  public static void notifyCleared()
  {
    Iterator<MediaNotifier.MediaListener> iterator = instance.listeners.iterator();
    while (iterator.hasNext())
    {
      MediaNotifier.MediaListener listener = iterator.next();
      listener.onCleared();
    }
  }
  
  /**
   * The same list instance goes to every listener, so if one listener modifies it, the listeners
   * called after it see the change.
   */
  public static void notifyListChanged(ArrayList<ChatMessage> messages, String tag, int type)
  {
    Iterator<MediaNotifier.MediaListener> iterator = instance.listeners.iterator();
    while (iterator.hasNext())
    {
      MediaNotifier.MediaListener listener = iterator.next();
      listener.onListChanged(messages, tag, type);
    }
  }
  
  // Returns the list itself if its first message has the given content type, otherwise an empty list
  public static ArrayList<ChatMessage> filterByType(ArrayList<ChatMessage> messages, int type)
  {
    ArrayList emptyList = new ArrayList();
    // Only the first message is checked. For example, with [a, b] where a has the type and b does
    // not, the whole list is returned. An empty input yields a new empty list rather than the
    // argument.
    if ((messages.size() <= 0) || (messages.get(0).getContent().getType() != type)) {
      return emptyList;
    }
    return messages;
  }
  
  public static abstract interface MediaListener
  {
    public abstract void onResume();
    
    public abstract void onPause();
    
    public abstract void onAdded(MessageLibraryItem item);
    
    public abstract void onRemoved(MessageLibraryItem item);
    
    public abstract void onUpdated(MessageLibraryItem item);
    
    public abstract void onListChanged(ArrayList<ChatMessage> messages, String tag, int type);
    
    public abstract void onCleared();
  }
}
