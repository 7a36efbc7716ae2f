package unnamed;

/**
 * List row wrapping one notice that cannot be replaced.
 */
public final class NoticeItem
  extends NoticeBaseItem
{
  private final Notice notice;
  
  public final Notice getNotice()
  {
    return notice;
  }
  
  public NoticeItem(Notice notice)
  {
    this.notice = notice;
  }
}
