/*
 * Empty base class for the two notice list item kinds here.
 */
package unnamed;

public class NoticeBaseItem {}
