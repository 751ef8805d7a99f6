/*
 * Singleton policy without behavior; only its class and toString name tell it apart.
 */
package runtime.state;

final class NeverEqualPolicy implements EqualityPolicy<Object> {

    public static final NeverEqualPolicy instance = new NeverEqualPolicy();

    private NeverEqualPolicy() {
    }

    @Override
    public String toString() {
        return "NeverEqualPolicy";
    }
}
