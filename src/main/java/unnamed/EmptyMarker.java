/*
 * A class with no fields and only an empty public constructor.
 */
package unnamed;

public class EmptyMarker {
    public EmptyMarker () {
    }
}
