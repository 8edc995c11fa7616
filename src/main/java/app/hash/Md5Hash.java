/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. hash packs
 * the characters into little-endian 32-bit words and appends the 0x80 marker and the bit length.
 * It then runs each 16-word block through 64 steps of roundF, roundG, roundH and roundI, all of
 * which go through rotateAdd and addUnsigned. wordToHex writes the four state words out byte by
 * byte.
 */
package app.hash;

public final class Md5Hash {
    /**
     * Lookup from nibble value 0-15 to a lowercase hex character.
     */
    private String hexDigits = "0123456789abcdef";

    /**
     * Emits the four bytes of value lowest first, each as high nibble then low nibble, so
     * 0x01020304 becomes "04030201". Addition binds tighter than the shift, and the shift tighter
     * than the mask, so j = 1 reads bits 12-15 and then bits 8-11.
     */
    private String wordToHex(int value)
    {
        String result = "";
        for (int j = 0; j <= 3; j++)
        {
            result = result + hexDigits.charAt(value >> j * 8 + 4 & 0xF) + hexDigits.charAt(value >> j * 8 & 0xF);
        }
        return result;
    }

    // Adds the low 31 bits and folds both sign bits back in with XOR.
    private static int addUnsigned(int x, int y)
    {
        // The result equals ordinary wrapping int addition. For x = y = 0x80000000 the low parts
        // sum to 0 and the two sign bits cancel, giving 0.
        return  (x&0x7fffffff)+(y&0x7fffffff)^x&0x80000000^y&0x80000000;
    }

    /**
     * One MD5 step: adds f, message word x and constant ac to a, rotates left by s, then adds b.
     * Every s passed here lies between 4 and 23, so 32 - s is a valid shift.
     */
    private int rotateAdd(int f, int a, int b, int x, int s, int ac)
    {
        a = addUnsigned(addUnsigned(a, f), addUnsigned(x, ac));
        return addUnsigned(a << s | a >>> (32 - s), b);
    }

    /**
     * Per bit, takes c where b is 1 and d where b is 0.
     */
    private int roundF(int a, int b, int c, int d, int x, int s, int ac)
    {
        return rotateAdd(b & c | ~b & d, a, b, x, s, ac);
    }

    /**
     * Per bit, takes b where d is 1 and c where d is 0.
     */
    private int roundG(int a, int b, int c, int d, int x, int s, int ac)
    {
        return rotateAdd(b & d | c & ~d, a, b, x, s, ac);
    }

    /**
     * Per bit, the parity of b, c and d.
     */
    private int roundH(int a, int b, int c, int d, int x, int s, int ac)
    {
        return rotateAdd(b ^ c ^ d, a, b, x, s, ac);
    }

    private int roundI(int a, int b, int c, int d, int x, int s, int ac)
    {
        return rotateAdd(c ^ (b | ~d), a, b, x, s, ac);
    }

    public final String hash(String input)
    {
        // Sizes the array in whole 16-word blocks with room for the 0x80 byte and the 8-byte
        // length. Length 55 gives 16 words, and length 56 gives 32.
        int words[] = new int[((input.length() + 8 >> 6) + 1) << 4];
        int index = 0;

        for (int j = 0; j < words.length; j++)
        {
            words[j] = 0;
        }

        for (index = 0; index < input.length(); index++)
        {
            // Character index i goes into word i/4 at bit offset (i%4)*8, so "abc" fills bits 0-23
            // of words[0].
            words[index >> 2] |= input.charAt(index) << index % 4 * 8;
        }

        // After the loop, index equals the input length, so the 0x80 marker lands in the byte
        // right after the last character; for "abc" it fills bits 24-31 of words[0].
        words[index >> 2] |= 128 << index % 4 * 8;
        // Stores the length in bits in the second-to-last word, for example 3 << 3 = 24 for "abc";
        // the last word stays 0.
        words[words.length - 2] = input.length() << 3;

        // The standard MD5 starting state, written as signed ints.
        int a = 1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;
        for (int j = 0; j < words.length; j += 16)
        {
            int a0 = a;
            int b0 = b;
            int c0 = c;
            int d0 = d;
            // Each step updates one of a, d, c, b in turn and passes the others rotated. The word
            // index, shift and constant follow the MD5 schedule, so changing the order of these
            // lines changes the digest.
            a = roundF(a, b, c, d, words[j], 7, -680876936);
            d = roundF(d, a, b, c, words[j + 1], 12, -389564586);
            c = roundF(c, d, a, b, words[j + 2], 17, 606105819);
            b = roundF(b, c, d, a, words[j + 3], 22, -1044525330);
            a = roundF(a, b, c, d, words[j + 4], 7, -176418897);
            d = roundF(d, a, b, c, words[j + 5], 12, 1200080426);
            c = roundF(c, d, a, b, words[j + 6], 17, -1473231341);
            b = roundF(b, c, d, a, words[j + 7], 22, -45705983);
            a = roundF(a, b, c, d, words[j + 8], 7, 1770035416);
            d = roundF(d, a, b, c, words[j + 9], 12, -1958414417);
            c = roundF(c, d, a, b, words[j + 10], 17, -42063);
            b = roundF(b, c, d, a, words[j + 11], 22, -1990404162);
            a = roundF(a, b, c, d, words[j + 12], 7, 1804603682);
            d = roundF(d, a, b, c, words[j + 13], 12, -40341101);
            c = roundF(c, d, a, b, words[j + 14], 17, -1502002290);
            b = roundF(b, c, d, a, words[j + 15], 22, 1236535329);
            // This round reads words (5i + 1) mod 16: 1, 6, 11, 0, 5, and so on.
            a = roundG(a, b, c, d, words[j + 1], 5, -165796510);
            d = roundG(d, a, b, c, words[j + 6], 9, -1069501632);
            c = roundG(c, d, a, b, words[j + 11], 14, 643717713);
            b = roundG(b, c, d, a, words[j], 20, -373897302);
            a = roundG(a, b, c, d, words[j + 5], 5, -701558691);
            d = roundG(d, a, b, c, words[j + 10], 9, 38016083);
            c = roundG(c, d, a, b, words[j + 15], 14, -660478335);
            b = roundG(b, c, d, a, words[j + 4], 20, -405537848);
            a = roundG(a, b, c, d, words[j + 9], 5, 568446438);
            d = roundG(d, a, b, c, words[j + 14], 9, -1019803690);
            c = roundG(c, d, a, b, words[j + 3], 14, -187363961);
            b = roundG(b, c, d, a, words[j + 8], 20, 1163531501);
            a = roundG(a, b, c, d, words[j + 13], 5, -1444681467);
            d = roundG(d, a, b, c, words[j + 2], 9, -51403784);
            c = roundG(c, d, a, b, words[j + 7], 14, 1735328473);
            b = roundG(b, c, d, a, words[j + 12], 20, -1926607734);
            // This round reads words (3i + 5) mod 16: 5, 8, 11, 14, 1, and so on.
            a = roundH(a, b, c, d, words[j + 5], 4, -378558);
            d = roundH(d, a, b, c, words[j + 8], 11, -2022574463);
            c = roundH(c, d, a, b, words[j + 11], 16, 1839030562);
            b = roundH(b, c, d, a, words[j + 14], 23, -35309556);
            a = roundH(a, b, c, d, words[j + 1], 4, -1530992060);
            d = roundH(d, a, b, c, words[j + 4], 11, 1272893353);
            c = roundH(c, d, a, b, words[j + 7], 16, -155497632);
            b = roundH(b, c, d, a, words[j + 10], 23, -1094730640);
            a = roundH(a, b, c, d, words[j + 13], 4, 681279174);
            d = roundH(d, a, b, c, words[j], 11, -358537222);
            c = roundH(c, d, a, b, words[j + 3], 16, -722521979);
            b = roundH(b, c, d, a, words[j + 6], 23, 76029189);
            a = roundH(a, b, c, d, words[j + 9], 4, -640364487);
            d = roundH(d, a, b, c, words[j + 12], 11, -421815835);
            c = roundH(c, d, a, b, words[j + 15], 16, 530742520);
            b = roundH(b, c, d, a, words[j + 2], 23, -995338651);
            // This round reads words 7i mod 16: 0, 7, 14, 5, and so on.
            a = roundI(a, b, c, d, words[j], 6, -198630844);
            d = roundI(d, a, b, c, words[j + 7], 10, 1126891415);
            c = roundI(c, d, a, b, words[j + 14], 15, -1416354905);
            b = roundI(b, c, d, a, words[j + 5], 21, -57434055);
            a = roundI(a, b, c, d, words[j + 12], 6, 1700485571);
            d = roundI(d, a, b, c, words[j + 3], 10, -1894986606);
            c = roundI(c, d, a, b, words[j + 10], 15, -1051523);
            b = roundI(b, c, d, a, words[j + 1], 21, -2054922799);
            a = roundI(a, b, c, d, words[j + 8], 6, 1873313359);
            d = roundI(d, a, b, c, words[j + 15], 10, -30611744);
            c = roundI(c, d, a, b, words[j + 6], 15, -1560198380);
            b = roundI(b, c, d, a, words[j + 13], 21, 1309151649);
            a = roundI(a, b, c, d, words[j + 4], 6, -145523070);
            d = roundI(d, a, b, c, words[j + 11], 10, -1120210379);
            c = roundI(c, d, a, b, words[j + 2], 15, 718787259);
            b = roundI(b, c, d, a, words[j + 9], 21, -343485551);
            // Adds the state saved before this block back in with wrapping addition.
            a = addUnsigned(a, a0);
            b = addUnsigned(b, b0);
            c = addUnsigned(c, c0);
            d = addUnsigned(d, d0);
        }
        // Concatenates a, b, c and d in that order, each written as little-endian bytes.
        return wordToHex(a) + wordToHex(b) + wordToHex(c) + wordToHex(d);
    }

}
