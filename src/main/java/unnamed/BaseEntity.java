/*
 * Declares no fields or methods, adding nothing beyond Object.
 */
package unnamed;

public class BaseEntity {
}
