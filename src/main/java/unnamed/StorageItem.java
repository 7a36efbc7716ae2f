package unnamed;


/**
 * A row of the storage screens.
 */
public class StorageItem {
}
