// Stand-in for the app's backend: its side of the RSA exchange with the app's util.RsaUtil.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

final class Rsa {

    private final PrivateKey key;

    Rsa(String pkcs8Base64) throws Exception {
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pkcs8Base64)));
    }

    /** A request field the app encrypted with the public key; null when absent or not a ciphertext. */
    String decrypt(String text) {
        if (text == null) return null;
        try {
            return new String(blocks(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(text), 128), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** An answer's data, for RsaUtil.decrypt to open with the public key. */
    String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(blocks(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), 117));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] blocks(int mode, byte[] in, int size) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += size) out.write(cipher.doFinal(in, i, Math.min(size, in.length - i)));
        return out.toByteArray();
    }
}
