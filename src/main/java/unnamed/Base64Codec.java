/*
 * Converts between bytes and Base64 text: decode packs six bits per alphabet character into 24-bit
 * groups of three bytes, and encode splits each three-byte group into four characters, padding a
 * short last group with '='.
 */
package unnamed;

// Base64 (RFC 4648, standard alphabet with '=' padding): the text form of script and sprite files
public final class Base64Codec {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    // Characters outside the alphabet, such as line breaks, are skipped; '=' ends the data
    public static byte[] decode(byte[] text) {
        // Sized for the whole input; skipped characters and padding leave it partly filled, so it
        // is trimmed to n at the end.
        byte[] out = new byte[text.length * 3 / 4];
        int n = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length && text[i] != '='; i++) {
            int v = ALPHABET.indexOf(text[i]);
            if (v < 0)
                continue;
            bits = bits << 6 | v;
            if (++count == 4) {
                out[n++] = (byte) (bits >> 16);
                out[n++] = (byte) (bits >> 8);
                out[n++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        // Two leftover characters hold 12 bits, one byte plus four spare bits: "TQ" gives 19 << 6
        // | 16 = 1232, and 1232 >> 4 = 77. One leftover character is dropped.
        if (count == 2) {
            out[n++] = (byte) (bits >> 4);
        } else if (count == 3) {
            out[n++] = (byte) (bits >> 10);
            out[n++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length)
                b |= (data[i + 1] & 0xFF) << 8;
            if (i + 2 < data.length)
                b |= data[i + 2] & 0xFF;
            sb.append(ALPHABET.charAt(b >> 18 & 63));
            sb.append(ALPHABET.charAt(b >> 12 & 63));
            // Missing bytes of the last group count as zero bits, and their characters become '='.
            sb.append(i + 1 < data.length ? ALPHABET.charAt(b >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(b & 63) : '=');
        }
        return sb.toString();
    }
}
