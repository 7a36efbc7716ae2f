/*
 * Library item fixed to the "FILE" type that tracks a transfer: a state that starts at Normal and
 * moves through Downloading and Completed as callers set it, plus downloaded and total byte
 * counts. Reads and writes of the state are synchronized on the item, while the two byte counters
 * are plain fields.
 */
package unnamed;

public class FileItem
  extends MessageLibraryItem
{
  private FileItem.TransferState state = TransferState.Normal;
  private long downloadedBytes;
  private long totalBytes;
  
  public FileItem(ChatMessage message)
  {
    super("FILE", message);
  }
  
  public synchronized FileItem.TransferState getState()
  {
    return state;
  }
  
  public synchronized void setState(FileItem.TransferState state)
  {
    this.state = state;
  }
  
  public long getDownloadedBytes()
  {
    return downloadedBytes;
  }
  
  public void setDownloadedBytes(long downloadedBytes)
  {
    this.downloadedBytes = downloadedBytes;
  }
  
  public long getTotalBytes()
  {
    return totalBytes;
  }
  
  public void setTotalBytes(long totalBytes)
  {
    this.totalBytes = totalBytes;
  }
  
  public static enum TransferState
  {
    Normal,  Downloading,  Completed;
    
    private TransferState() {}
  }
}
