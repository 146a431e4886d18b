/*
 * Package-private class holding nothing but an empty constructor.
 */
package unnamed;

final class EmptyHolder {
    EmptyHolder() {
    }
}
