package ke.co.kramservice.settings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The app's hashing: random salts and tokens, the salted password hash and the hash of the app key.
 * The server uses this same class, so both sides agree.
 */
public class Kifuli {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A fresh random text in lower-case hex; login lower-cases a stored salt before it hashes. */
    public String getRandom() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return hex(bytes).toLowerCase();
    }

    /** The salted hash of a PIN and a password (the PIN may be null), in upper-case hex. */
    public String Hash(String pin, String password, byte[] salt) {
        char[] secret = ((pin == null ? "" : pin) + ":" + password).toCharArray();
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return hex(factory.generateSecret(new PBEKeySpec(secret, salt, 1000, 256)).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hash of the app key, sent as "ishara" before login. */
    public String getHASH2(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
