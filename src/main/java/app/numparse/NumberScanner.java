package app.numparse;

/**
 * String -> number converter.
 * <p>
 * Subclasses turn the parsed significand and exponent into the bits of a specific type.
 *
 * @see DoubleScanner
 */
abstract class NumberScanner extends DigitTable {

    /**
     * Returns the raw bits of the value, or -1 on any syntax error. off and len must lie within
     * str. Characters at or below ' ' are allowed before and after the number.
     */
    public long parse(CharSequence str, int off, int len) {
        int end = off + len;

        // fail fast if the input isn't sanitized
        if (off < 0 || end > str.length()) {
            return -1;
        }

        // *** parse sign
        int p = skipWhitespace(str, off, end);
        if (p == end) {
            return -1;
        }
        char ch = str.charAt(p);
        boolean neg = ch == '-';
        // A sign must be followed by a character other than NUL. After the sign, any char at or
        // above 'I' goes to the NaN or Infinity checks, which accept only those exact words.
        if (neg || ch == '+')
            if (++p >= end || (ch = str.charAt(p)) == 0) return -1;
        // *** parse "Infinity" or "NaN"
        if (ch >= 'I') return ch == 'N' ? parseNaN(str, p, end) : parseInfinity(str, p, end, neg);
        // *** check start of significand; if it starts with 0 then it can be hex ...
        boolean zero = ch == '0';
        // A leading '0' is consumed here, so the decimal digit count excludes it. "zero" lets a
        // bare "0" still count as a number.
        if (zero
            && (++p < end)
            && ((ch = str.charAt(p)) == 'x' || ch == 'X'))
            // *** parse hexadecimal significand and required 'p|P' exponent
            return parseHex(str, p + 1, off, end, neg);
        // *** parse decimal significand and optional 'e|E' exponent
        return parseDecimal(str, p, off, end, neg, zero);
    }

    /**
     * mant takes every digit and may overflow; that case is reparsed below. exp is minus the
     * number of fraction digits plus the exponent. Example "12.5e3": mant 125, exp -1 + 3 = 2,
     * meaning 125e2.
     */
    private long parseDecimal(
        CharSequence str, int pStart, int off, int end, boolean neg, boolean zero) {

        int p = pStart;
        long mant = 0;
        int ip = -1; // index of point '.', or -1
        boolean tooMany = false;
        char ch = 0;
        // *** parse decimal digits (and potentially a '.' )
        for (; p < end; p++) {
            ch = str.charAt(p);
            if (!isDigit(ch)) {
                if (ch == '.') {
                    // A second point makes the input invalid.
                    tooMany |= ip >= 0; // more than one point
                    // read the digits after the point eight at a time
                    int pEight;
                    // Reads fraction digits eight at a time only while all eight lie before end. A
                    // group with a non-digit stops the fast path, and the per-char loop resumes at
                    // pEight + 1.
                    for (pEight = p; pEight < end - 8; pEight += 8) {
                        int eight = readEightDigits(str, pEight + 1);
                        if (eight < 0) break;
                        mant = mant * 100_000_000L + eight;
                    }
                    ip = p; // store index of point for exponent
                    p = pEight;
                    continue;
                }
                break; // neither digit nor a point, so break
            }
            mant = mant * 10 + ch - '0';
        }
        int digits;
        int exp;
        if (ip < 0) { // no point
            digits = p - pStart;
            ip = p;
            exp = 0;
        } else {
            digits = p - pStart - 1;
            exp = ip - p + 1;
        }
        int expNum;
        int q;
        if (ch != 'e' && ch != 'E') {
            expNum = 0;
            q = p;
        } else {
            q = p + 1;
            ch = q < end ? str.charAt(q) : 0;
            boolean m = ch == '-';
            if (m || ch == '+')
                ch = ++q < end ? str.charAt(q) : 0;
            tooMany |= !isDigit(ch);
            expNum = 0;
            do {
                // clamp to avoid overflow
                if (expNum < 1024) expNum = 10 * expNum + ch - '0';
                ch = ++q < end ? str.charAt(q) : 0;
            } while (isDigit(ch));
            if (m) expNum = -expNum;
            exp += expNum;
        }
        // One trailing d, D, f or F suffix is allowed.
        if (q < end && (ch == 'd' || ch == 'D' || ch == 'f' || ch == 'F'))
            q++;
        int pos = skipWhitespace(str, q, end);
        // Rejects more than one point, an exponent with no digits, trailing non-blank text, and a
        // number with no digits. A lone leading '0' counts as a digit.
        if (tooMany || pos < end || !zero && digits == 0)
            return -1;
        // *** successful parse, format result
        boolean mTruncated;
        int exp10;
        // Re-reads digits only while mant is below 10^18, keeping at most 19 digits. exp10 is the
        // exponent for that shortened mant. Example: 20 digits with no point keeps 19, so exp10 =
        // 1.
        if (digits > 19) {
            // more digits than a long holds: read them again up to the limit
            int points = 0;
            mant = 0;
            int i = pStart;
            for (; i < p; i++) {
                ch = str.charAt(i);
                if (ch == '.') {
                    points++;
                } else {
                    if (Long.compareUnsigned(mant, 1_000_000_000_000_000_000L) >= 0) break;
                    mant = mant * 10 + ch - '0';
                }
            }
            exp10 = ip - i + points + expNum;
            mTruncated = i < p;
        } else {
            mTruncated = false;
            exp10 = 0;
        }
        return decimalToBits(str, off, end, neg, mant, exp, mTruncated, exp10);
    }

    /**
     * Hex input requires a 'p' exponent. exp2 is -4 per fraction digit plus the binary exponent.
     * Example "0x1.8p1": mant 0x18 = 24, exp2 = -4 + 1 = -3, and 24 * 2^-3 = 3.
     */
    private long parseHex(
        CharSequence chars, int pHex, int off, int end, boolean neg) {

        // *** parse hexadecimal digits (and potentially a '.' )
        int pStart = pHex;
        // index of point '.', or -1
        int ip = -1;
        boolean tooMany = false;
        char ch = 0;
        long mant = 0;
        for (; pHex < end; pHex++) {
            byte digit = (ch = chars.charAt(pHex)) < 128
                         ? DIGIT_VALUES[ch] : -1;
            if (digit >= 0) {
                mant = (mant << 4) | digit;
            } else if (digit == POINT_VALUE) {
                tooMany |= ip >= 0;
                ip = pHex;
            } else break;
        }
        int digits;
        int exp2;
        if (ip < 0) {
            digits = pHex - pStart;
            exp2 = 0;
            ip = pHex;
        } else {
            digits = pHex - pStart - 1;
            // clamp to avoid overflow
            exp2 = 4 * Math.min(1024, ip - pHex + 1);
        }
        // hex numbers are specified with exponent `p` (not `e`)
        boolean hasExp = ch == 'p' || ch == 'P';
        int q = pHex;
        int expNum = 0;
        if (hasExp) {
            ch = ++q < end ? chars.charAt(q) : 0;
            boolean m = ch == '-';
            if (m || ch == '+')
                ch = ++q < end ? chars.charAt(q) : 0;
            tooMany |= !isDigit(ch);
            do {
                // clamp to avoid overflow
                if (expNum < 1024) expNum = 10 * expNum + ch - '0';
                ch = ++q < end ? chars.charAt(q) : 0;
            } while (isDigit(ch));
            if (m) expNum = -expNum;
            exp2 += expNum;
        }
        if (q < end && (ch == 'd' || ch == 'D' || ch == 'f' || ch == 'F'))
            q++;
        int pos = skipWhitespace(chars, q, end);
        if (tooMany || pos < end || digits == 0 || !hasExp)
            return -1;
        boolean mTruncated;
        int skipped;
        // Stops before the next shift once mant reaches 10^18, so mant << 4 still fits in 64 bits
        // unsigned. skipped counts the point.
        if (digits > 16) {
            // more digits than a long holds: read them again up to the limit
            pos = pStart;
            skipped = 0;
            mant = 0;
            for (; pos < pHex; pos++) {
                byte digit = (ch = chars.charAt(pos)) < 128
                             ? DIGIT_VALUES[ch] : -1;
                if (digit >= 0) {
                    if (Long.compareUnsigned(mant, 1_000_000_000_000_000_000L) >= 0) break;
                    mant = mant << 4 | digit;
                } else {
                    skipped++;
                }
            }
            mTruncated = pos < pHex;
        } else {
            mTruncated = false;
            skipped = 0;
        }
        return hexToBits(chars, off, end, neg, mant, exp2, mTruncated, ip - pos + skipped + expNum);
    }

    private long parseInfinity(
        CharSequence input, int p, int len, boolean neg) {
        // All eight letters must match with exact case, followed only by blanks.
        if (p + 7 >= len
            || input.charAt(p) != 'I'
            || input.charAt(p + 1) != 'n'
            || input.charAt(p + 2) != 'f'
            || input.charAt(p + 3) != 'i'
            || input.charAt(p + 4) != 'n'
            || input.charAt(p + 5) != 'i'
            || input.charAt(p + 6) != 't'
            || input.charAt(p + 7) != 'y')
            return -1;

        int end = skipWhitespace(input, p + 8, len);
        return end == len ? (neg ? negativeInfinityBits() : positiveInfinityBits()) : -1;
    }

    private long parseNaN(CharSequence input, int p, int len) {
        // The caller has already matched 'N' at p; only "aN" and trailing blanks are checked here.
        if (p + 2 >= len
            || input.charAt(p + 1) != 'a'
            || input.charAt(p + 2) != 'N')
            return -1;
        int end = skipWhitespace(input, p + 3, len);
        return end == len ? nanBits() : -1;
    }

    /**
     * The caller guarantees that from + 7 is before end. The first char goes in the lowest lane.
     */
    private int readEightDigits(CharSequence chars, int from) {
        // pack four chars into the 16-bit lanes of each long
        long word = chars.charAt(from)
                    | (long) chars.charAt(from + 1) << 16
                    | (long) chars.charAt(from + 2) << 32
                    | (long) chars.charAt(from + 3) << 48;
        long more = chars.charAt(from + 4)
                    | (long) chars.charAt(from + 5) << 16
                    | (long) chars.charAt(from + 6) << 32
                    | (long) chars.charAt(from + 7) << 48;
        return EightDigits.parseEightDigits(word, more);
    }

    /**
     * Handles decimal literal.
     */
    abstract long decimalToBits(
        CharSequence chars, int from, int len, boolean neg,
        long mant, int exp, boolean mTruncated, int exp10);

    /**
     * Handles hex literal.
     */
    abstract long hexToBits(
        CharSequence chars, int from, int len, boolean neg,
        long mant, int exp, boolean mTruncated, int exp2);

    abstract long nanBits();

    abstract long positiveInfinityBits();

    abstract long negativeInfinityBits();

    // static helpers

    private boolean isDigit(char ch) {
        // Only ASCII '0'..'9' count as digits.
        return '0' <= ch && ch <= '9';
    }

    /**
     * skips all chars <= ' ' = 32
     */
    private int skipWhitespace(
        CharSequence chars, int p, int len) {
        // Every char at or below ' ', control chars included, is skipped.
        for (; p < len; p++)
            if (chars.charAt(p) > ' ') break;
        return p;
    }
}
