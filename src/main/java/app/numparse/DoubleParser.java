package app.numparse;

/**
 * Public facing class.
 * 
 * For comments and documentation see {@link NumberScanner}
 */
public class DoubleParser {

    /**
     * parses double
     */
    public static double parseRange(CharSequence chars, int start, int len) {
        // -1 is the scanner's failure marker, and every syntax error becomes
        // NumberFormatException. Here len is a length; the scanner turns it into an end index.
        long bits = new DoubleScanner().parse(chars, start, len);
        if (bits == -1) {
            throw new NumberFormatException("Illegal input");
        }
        return Double.longBitsToDouble(bits);
    }

    /**
     * parses double
     */
    public static double parse(CharSequence chars) {
        return parseRange(chars, 0, chars.length());
    }

}
