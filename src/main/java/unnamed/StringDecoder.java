package unnamed;

/**
 * Decodes what StringEncoder encoded: every character is moved one code point down.
 */
public final class StringDecoder {

    public static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Char arithmetic wraps, so this undoes encode for every char.
            chars[i] -= 1;
        }
        return new String(chars);
    }
}
