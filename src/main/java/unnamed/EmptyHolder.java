/*
 * Empty class with no members and no supertype beyond Object.
 */
package unnamed;

public class EmptyHolder {}
