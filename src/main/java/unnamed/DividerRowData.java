/*
 * Chat list row with no data; only its type marks the row.
 */
package unnamed;

public class DividerRowData extends ChatRowData {
}
