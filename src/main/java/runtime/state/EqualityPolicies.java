package runtime.state;

public final class EqualityPolicies {

    /**
     * T is chosen by the caller and is not checked here.
     */
    public static final <T> EqualityPolicy<T> neverEqualPolicy() {
        return EqualityPolicyDefaults.neverEqualPolicy();
    }

    public static final <T> EqualityPolicy<T> referentialEqualityPolicy() {
        return EqualityPolicyDefaults.referentialEqualityPolicy();
    }

    public static final <T> EqualityPolicy<T> structuralEqualityPolicy() {
        return EqualityPolicyDefaults.structuralEqualityPolicy();
    }
}
