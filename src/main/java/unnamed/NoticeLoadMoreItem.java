/*
 * Notice list item carrying two flags, loading and in-search. Both are set by the constructor, can
 * be changed later, and are the only data the item holds.
 */
package unnamed;

public final class NoticeLoadMoreItem
  extends NoticeBaseItem
{
  private boolean inSearch;
  private boolean loading;
  
  public NoticeLoadMoreItem(boolean loading, boolean inSearch)
  {
    this.loading = loading;
    this.inSearch = inSearch;
  }
  
  public final void setInSearch(boolean inSearch)
  {
    this.inSearch = inSearch;
  }
  
  public final boolean isInSearch()
  {
    return inSearch;
  }
  
  public final void setLoading(boolean loading)
  {
    this.loading = loading;
  }
  
  public final boolean isLoading()
  {
    return loading;
  }
}
