/*
 * Supplies the double-specific half of NumberScanner. It provides the raw bit patterns for NaN and
 * the infinities, and turns a parsed significand and exponent into raw double bits.
 */
package app.numparse;

/**
 * Converts string to double.
 *
 * @see NumberScanner
 */
final class DoubleScanner extends NumberScanner {

    @Override
    long nanBits() {
        return Double.doubleToRawLongBits(Double.NaN);
    }

    @Override
    long positiveInfinityBits() {
        return Double.doubleToRawLongBits(Double.POSITIVE_INFINITY);
    }

    @Override
    long negativeInfinityBits() {
        return Double.doubleToRawLongBits(Double.NEGATIVE_INFINITY);
    }

    @Override
    long decimalToBits(
        CharSequence chars, int from, int len, boolean neg,
        long mant, int exp, boolean mTruncated, int exp10) {
        double result = DoubleMath.decimalToDouble(neg, mant, exp, mTruncated, exp10);
        // A NaN from DoubleMath is treated as no answer, and the scanned text is parsed again with
        // Double.parseDouble. The len argument acts as an end index here, matching the end value
        // NumberScanner passes in.
        if (Double.isNaN(result))
            result = Double.parseDouble(chars.subSequence(from, len).toString());
        return Double.doubleToRawLongBits(result);
    }

    @Override
    long hexToBits(
        CharSequence chars, int from, int len, boolean neg,
        long mant, int exp, boolean mTruncated, int exp2) {
        double result = DoubleMath.hexToDouble(neg, mant, exp, mTruncated, exp2);
        // Same fallback as the decimal path; Double.parseDouble also accepts the hexadecimal form
        // with its p exponent.
        if (Double.isNaN(result))
            result = Double.parseDouble(chars.subSequence(from, len).toString());
        return Double.doubleToRawLongBits(result);
    }

}
