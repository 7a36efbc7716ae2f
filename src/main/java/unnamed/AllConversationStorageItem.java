package unnamed;

/**
 * Section row above the conversations of the storage list.
 */
public class AllConversationStorageItem extends StorageItem {
}
