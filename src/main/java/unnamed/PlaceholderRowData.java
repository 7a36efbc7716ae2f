/*
 * Chat list row with no fields; only its type carries meaning.
 */
package unnamed;

public class PlaceholderRowData extends ChatRowData {
}
