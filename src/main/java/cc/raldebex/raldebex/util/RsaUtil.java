package cc.raldebex.raldebex.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA exchange with the server (1024-bit key, PKCS#1 padding, Base64 text): request fields are
 * encrypted with the server's public key; the server encrypts a response's "data" with its private
 * key, and decrypt opens it with the same public key.
 */
public class RsaUtil {

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDG996XT5RpiRQHyQOlo1kz9wNJP9l58GkgCnoqeT4dj/5mGF+4QN8l3YVhBEOYgzvukl2cuxafhvPO6OpshQzsw2xceBTpMh2J2CK8Whwel20hM2AZmowEF6NqVUHBMuLW4x61/nvLftzQ/0lT6jjeRea2EKqYwHQ2D017EdYzcwIDAQAB";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static final int ENCRYPT_BLOCK = 117;

    private static final int DECRYPT_BLOCK = 128;

    private static PublicKey publicKey() throws Exception {
        byte[] encoded = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Returns null for null, else the Base64 ciphertext of the text's UTF-8 bytes.
     */
    public static String encrypt(String text) {
        if (text == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey());
            byte[] out = blocks(cipher, text.getBytes(StandardCharsets.UTF_8), ENCRYPT_BLOCK);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the plain text of the server's ciphertext, or null for null or for any input that
     * is not such a ciphertext.
     */
    public static String decrypt(String text) {
        if (text == null)
            return null;
        try {
            byte[] in = Base64.decode(text, Base64.DEFAULT);
            if (in.length == 0 || in.length % DECRYPT_BLOCK != 0)
                return null;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, publicKey());
            return new String(blocks(cipher, in, DECRYPT_BLOCK), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] blocks(Cipher cipher, byte[] in, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += size) {
            out.write(cipher.doFinal(in, i, Math.min(size, in.length - i)));
        }
        return out.toByteArray();
    }
}
