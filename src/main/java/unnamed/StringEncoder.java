package unnamed;

/**
 * Encodes the SDK's stored strings and the strings of the update reply: every character is moved
 * one code point up. StringDecoder undoes it.
 */
public final class StringEncoder {

    public static String encode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] += 1;
        }
        return new String(chars);
    }
}
