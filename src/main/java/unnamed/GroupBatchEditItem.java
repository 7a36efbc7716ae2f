package unnamed;

/**
 * Row that opens the batch role edit in the member role list; it holds no state.
 */
public class GroupBatchEditItem extends ChatItem {
    public GroupBatchEditItem() {}
}
