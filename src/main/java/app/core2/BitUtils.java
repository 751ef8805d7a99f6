/*
 * Keeps only the lowest four bits of an int; for example, 0xAB gives 0xB.
 */
package app.core2;

public class BitUtils {

    public static int lowNibble(int i) {
        return i & 0x0F;
    }

}
