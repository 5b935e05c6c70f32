/*
 * Throws NullPointerException naming the expression when value is null.
 */
package checks;

public final class Preconditions {
    public static void checkNotNull(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }
}
