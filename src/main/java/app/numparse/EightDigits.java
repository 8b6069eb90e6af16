package app.numparse;

/**
 * SWAR conversion of eight digit chars.
 */
class EightDigits {

    /**
     * converts 8 chars, packed four per long in 16-bit lanes, to int;
     * returns -1 if any of them is not a digit
     */
    public static int parseEightDigits(final long a, final long b) {
        long va = a - 0x0030003000300030L;
        long vb = b - 0x0030003000300030L;
        // A lane below '0' borrows and a lane above '9' passes 0x7F after adding 0x46; either case
        // rejects the input.
        if (((a + 0x0046004600460046L | va | (b + 0x0046004600460046L | vb)) & ~0x007F007F007F007FL) != 0L) {
            return -1;
        }
        // The multiply weights lanes 1000, 100, 10 and 1 into the top 16 bits; "1234" gives 1234.
        // The first four chars form the high half.
        return (int) (vb * 0x03E80064000A0001L >>> 48) + (int) (va * 0x03E80064000A0001L >>> 48) * 10000;
    }
}
