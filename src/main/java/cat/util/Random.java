/*
 * Builds strings of len characters, each drawn uniformly from the 62 digits and letters in CHARS
 * by one shared SecureRandom; len 0 gives an empty string.
 */
package cat.util;

import java.security.SecureRandom;

public class Random {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom random = new SecureRandom();

    public static String nextString(int len){
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
