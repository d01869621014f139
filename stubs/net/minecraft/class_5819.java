// Stand-in for Minecraft 1.20.1's net.minecraft.util.math.random.Random (class_5819), host stand-in: the methods
// RegionDispatchRandom overrides, and create() backed by java.util.Random.
package net.minecraft;

public interface class_5819 {
    class_5819 method_38420();       // split
    class_6574 method_38421();       // nextSplitter
    void method_43052(long seed);    // setSeed
    int method_43054();              // nextInt
    int method_43048(int bound);     // nextInt(bound)
    long method_43055();             // nextLong
    boolean method_43056();          // nextBoolean
    float method_43057();            // nextFloat
    double method_43058();           // nextDouble
    double method_43059();           // nextGaussian

    /** create */
    static class_5819 method_43047() { return new Simple(new java.util.Random().nextLong()); }

    /** Host side: the one implementation. */
    final class Simple implements class_5819 {
        private final java.util.Random random;

        Simple(long seed) { random = new java.util.Random(seed); }

        @Override public class_5819 method_38420() { return new Simple(random.nextLong()); }
        /**
         * nextSplitter gives null in this stub, unlike Minecraft's own random types, which return
         * a splitter for deriving positional randoms.
         */
        @Override public class_6574 method_38421() { return null; }
        @Override public void method_43052(long seed) { random.setSeed(seed); }
        @Override public int method_43054() { return random.nextInt(); }
        @Override public int method_43048(int bound) { return random.nextInt(bound); }
        @Override public long method_43055() { return random.nextLong(); }
        @Override public boolean method_43056() { return random.nextBoolean(); }
        @Override public float method_43057() { return random.nextFloat(); }
        @Override public double method_43058() { return random.nextDouble(); }
        @Override public double method_43059() { return random.nextGaussian(); }
    }
}
