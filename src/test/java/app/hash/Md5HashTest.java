/*
 * Checks Md5Hash.hash against known lowercase hex digests for the empty string, "abc" and two
 * longer inputs.
 */
package app.hash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5HashTest {

    @Test
    public void knownDigestsIncludingTwoBlocks() {
        Md5Hash md5 = new Md5Hash();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.hash("abc"));
        // At 56 and 80 bytes, padding and the length field no longer fit in one 64-byte block, so
        // these cover the two-block path.
        assertEquals("8215ef0796a20bcaaae116d3876c664a",
                md5.hash("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5.hash("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
