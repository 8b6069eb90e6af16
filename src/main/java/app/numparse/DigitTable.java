package app.numparse;

/**
 * A table of the "value" of ASCII codepoints. Digits 0-9, A-F, and a-f are given their value,
 * '.' is marked with POINT_VALUE. All other codepoints are assigned -1
 */
abstract class DigitTable {

    /**
     * Indexed by char code, so callers must check ch < 128 first. POINT_VALUE is negative, so a
     * ">= 0" digit test rejects it while it stays distinct from -1.
     */
    static final byte[] DIGIT_VALUES = new byte[128];
    static final int POINT_VALUE = -4;

    static {
        for (char c = 0; c < DIGIT_VALUES.length; c++) {
            DIGIT_VALUES[c] = -1;
        }
        for (char c = '0'; c <= '9'; c++) {
            DIGIT_VALUES[c] = (byte) (c - '0');
        }
        for (char c = 'A'; c <= 'F'; c++) {
            DIGIT_VALUES[c] = (byte) (c - 'A' + 10);
        }
        for (char c = 'a'; c <= 'f'; c++) {
            DIGIT_VALUES[c] = (byte) (c - 'a' + 10);
        }
        DIGIT_VALUES['.'] = POINT_VALUE;
    }
}
