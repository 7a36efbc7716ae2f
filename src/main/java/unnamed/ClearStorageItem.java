package unnamed;

/**
 * Storage row that starts clearing storage.
 */
public class ClearStorageItem extends StorageItem {
}
