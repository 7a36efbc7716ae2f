/*
 * Empty common base type for the chat list row classes.
 */
package unnamed;

public abstract class ChatRowData {

}
