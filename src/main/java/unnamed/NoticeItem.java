/*
 * Notice list item holding one RemoteRecord, fixed at construction and exposed unchanged.
 */
package unnamed;

public final class NoticeItem
  extends NoticeBaseItem
{
  private final RemoteRecord notice;
  
  public final RemoteRecord getNotice()
  {
    return notice;
  }
  
  public NoticeItem(RemoteRecord notice)
  {
    this.notice = notice;
  }
}
