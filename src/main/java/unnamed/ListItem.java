/*
 * Empty base type for the rows that WrapperAdapter groups into sections.
 */
package unnamed;

public class ListItem {

}
