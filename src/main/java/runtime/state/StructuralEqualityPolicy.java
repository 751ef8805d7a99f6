/*
 * Singleton policy holding no state; its private constructor keeps instance the only object, named
 * by toString.
 */
package runtime.state;

final class StructuralEqualityPolicy implements EqualityPolicy<Object> {

    public static final StructuralEqualityPolicy instance = new StructuralEqualityPolicy();

    private StructuralEqualityPolicy() {
    }

    @Override
    public String toString() {
        return "StructuralEqualityPolicy";
    }
}
