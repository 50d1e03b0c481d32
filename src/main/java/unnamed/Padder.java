package unnamed;

/**
 * This is a class which contains and modifies a digit count,
 * and is used to manage the String padding of Longs.
 */
final class Padder {
    private long digitCount = 1;

    final void reset(int n) {
        // The loop runs n - 1 times, so digitCount is 10^(n-1) after reset.
        digitCount = 1;
        for (int i = 1; i < n; ++i)
            digitCount *= 10;
    }

    final String formatPadded(long l){
        StringBuffer pad = new StringBuffer();
        // One zero is added per power of ten above l. With digitCount 10, 7 becomes "07" and 42
        // stays "42".
        for (long digits = digitCount; digits > 1 && l < digits; digits /= 10)
            pad.append(0);
        
        pad.append(l);
        return pad.toString();
    }
}
