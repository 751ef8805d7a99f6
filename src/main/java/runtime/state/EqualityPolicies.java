/*
 * Hands out the three shared policy singletons under any type argument by an unchecked raw cast,
 * so each call returns the same object.
 */
package runtime.state;

public final class EqualityPolicies {

    public static final <T> EqualityPolicy<T> neverEqualPolicy() {
        return (EqualityPolicy) NeverEqualPolicy.instance;
    }

    public static final <T> EqualityPolicy<T> referentialEqualityPolicy() {
        return (EqualityPolicy) ReferentialEqualityPolicy.instance;
    }

    public static final <T> EqualityPolicy<T> structuralEqualityPolicy() {
        return (EqualityPolicy) StructuralEqualityPolicy.instance;
    }
}
