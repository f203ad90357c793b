/*
 * Turns a byte array into its MD5 digest, written as lower-case hex.
 */
package cat.util.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /** Lower-case hex of the MD5 digest of data. */
    public static String getMD5HexDigest(byte[] data){
        try {
            // Signum 1 reads the 16 digest bytes as an unsigned number, and %032x restores the
            // leading zeros that BigInteger drops, so the result is always 32 characters.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
