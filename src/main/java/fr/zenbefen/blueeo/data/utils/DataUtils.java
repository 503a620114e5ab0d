/*
 * Checks whether a byte or short lies within an inclusive range, optionally reading all three
 * values as unsigned.
 */
package fr.zenbefen.blueeo.data.utils;

public  class DataUtils {
    public static boolean validateRangeByte(byte toTest, short l, short r, boolean signed) {
        long v = toTest;
        long a = l;
        long b = r;
        if (!signed) {
            // Unsigned mode adds 256 to negatives, so byte -56 reads as 200 and passes a 100..250
            // range.
            if (v < 0) v+=256;
            if (a < 0) a+=256;
            if (b < 0) b+=256;
        }
        return (a <= v && v <= b);
    }

    public static boolean validateRangeShort(short toTest, short l, short r, boolean signed) {
        long v = toTest;
        long a = l;
        long b = r;
        if (!signed) {
            if (v < 0) v+=65536;
            if (a < 0) a+=65536;
            if (b < 0) b+=65536;
        }
        return (a <= v && v <= b);
    }

}
