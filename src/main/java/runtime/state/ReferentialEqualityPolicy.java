/*
 * Singleton policy; the private constructor keeps instance unique, and toString returns the class
 * name.
 */
package runtime.state;

final class ReferentialEqualityPolicy implements EqualityPolicy<Object> {

    public static final ReferentialEqualityPolicy instance = new ReferentialEqualityPolicy();

    private ReferentialEqualityPolicy() {
    }

    @Override
    public String toString() {
        return "ReferentialEqualityPolicy";
    }
}
