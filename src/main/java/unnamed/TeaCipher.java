/*
 * Turns a '|'-separated list of signed byte values into a string by deciphering it with a 32-round
 * block routine keyed by four words. The bytes are packed big-endian into words. Word 0 stays as
 * is and holds the plain length, each later pair is deciphered in place, and the plain bytes are
 * read back big-endian from word 1 on.
 */
package unnamed;

public final class TeaCipher {

    // Fields

    private int[] keyWords;

    // Constructors

    public TeaCipher(byte[] key) {
        keyWords = new int[4];
        // Reads 16 key bytes little-endian into four words, so key needs at least 16 bytes; bytes
        // 0..3 become keyWords[0].
        for (int n = 0, w = 0; w < 4; w++) {
            keyWords[w] = (key[n++] & 0xff) |
                    ((key[n++] & 0xff) << 8) |
                    ((key[n++] & 0xff) << 16) |
                    ((key[n++] & 0xff) << 24);
        }
    }

    // Methods

    public static String decrypt(String text) {

        // Parse the string into byte array
        
        String[] textSplit = StringUtil.split(text, "|");
        byte[] bytes = new byte[textSplit.length];
        for (int n = 0; n < bytes.length; n++) {
            // Byte.parseByte accepts only -128..127 in each field.
            bytes[n] = Byte.parseByte(textSplit[n]);
        }

        // decrypt

        TeaCipher tc = new TeaCipher("CIPHER_KEY_PLACEHOLDER".getBytes());
        byte[] buffer = bytes;
        byte[] result = null;

        // The byte count must be a multiple of 4 and the word count odd: 12 bytes give 3 words,
        // the length word and one pair.
        if (buffer.length % 4 != 0) {
            result = null;
        } else if ((buffer.length / 4) % 2 != 1) {
            result = null;
        } else {

            int resultLength, n, sum, v0, v1;
            int[] in, out;

            // pack the bytes big-endian into words
            in = new int[buffer.length / 4];
            resultLength = 0;
            // sum is the bit shift here, going from 24 down to 0; later it is the index of the
            // word being read.
            sum = 24;
            in[0] = 0;
            for (n = 0; n < buffer.length; n++) {
                in[resultLength] |= (buffer[n] & 0xff) << sum;
                if (sum == 0) {
                    sum = 24;
                    resultLength++;
                    if (resultLength < in.length) {
                        in[resultLength] = 0;
                    }
                } else {
                    sum -= 8;
                }
            }
            out = in;

            if (out.length % 2 == 1) {
                int word,
                        words;
                for (words = 1; words < out.length; words += 2) {
                    word = 32;
                    v0 = out[words];
                    v1 = out[words + 1];
                    // The sum is stepped by the added constant each round, 32 times, and each
                    // round undoes v1 before v0, using keyWords 2 and 3 and then 0 and 1.
                    sum = 0xc6ef3720;
                    while (word-- > 0) {
                        v1 -= ((((v0 << 4) + tc.keyWords[2]) ^ v0) + (sum ^ (v0 >>> 5))) + tc.keyWords[3];
                        v0 -= ((((v1 << 4) + tc.keyWords[0]) ^ v1) + (sum ^ (v1 >>> 5))) + tc.keyWords[1];
                        sum += 0x61c88647;
                    }
                    out[words] = v0;
                    out[words + 1] = v1;
                }
            }

            resultLength = out[0];  // first word is the length of the content
            // A stated length beyond the bytes after word 0 gives a null result: with 3 words the
            // limit is 8 bytes.
            if (resultLength > (out.length - 1) << 2) {
                result = null;
            } else {
                result = new byte[resultLength];
                n = 0;
                sum = 0;
                for (int m = 0; n < result.length; n++, m = (m + 1) % 4) {
                    result[n] = (byte) (out[sum + 1] >> (24 - (m * 8)));
                    if (m == 3) {
                        sum++;
                    }
                }
            }
        }

        return new String(result);
    }

}
