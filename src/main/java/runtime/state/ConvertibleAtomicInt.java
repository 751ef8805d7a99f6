package runtime.state;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each Number override calls a toX method, and each toX reads the superclass value. Routing toX
 * back through the overrides would recurse without end.
 */
public final class ConvertibleAtomicInt extends AtomicInteger {

    public ConvertibleAtomicInt(final int value) {
        super(value); // Initialize the underlying AtomicInteger with the given value
    }

    // --- The Number methods delegate to the conversion methods below ---

    @Override
    public final int intValue() {
        return toInt();
    }

    @Override
    public final long longValue() {
        return toLong();
    }

    @Override
    public final float floatValue() {
        return toFloat();
    }

    @Override
    public final double doubleValue() {
        return toDouble();
    }

    @Override
    public final byte byteValue() {
        return toByte();
    }

    @Override
    public final short shortValue() {
        return toShort();
    }

    // These delegate to intValue(), which performs an atomic read.
    public byte toByte() {
        // The cast keeps the low 8 bits, so 300 becomes 44.
        return (byte) intValue();
    }

    public double toDouble() {
        return super.doubleValue();
    }

    public float toFloat() {
        return super.floatValue();
    }

    public int toInt() {
        return super.intValue();
    }

    public long toLong() {
        return super.longValue();
    }

    public short toShort() {
        // The cast keeps the low 16 bits, so 70000 becomes 4464.
        return (short) intValue();
    }
}
