package app.cast.session.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts each block with AES-CBC under a key made from the arg; the random IV goes first.
 */
public class SecurityAes extends SecurityPlain {
    public SecretKeySpec key;
    public final SecureRandom random = new SecureRandom();

    public SecurityAes(int arg) {
        super(arg);
    }

    @Override
    protected void apply() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(arg).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] wrap(byte[] data) {
        if (!enabled) {
            return data;
        }
        if (!applied) {
            sendMessage(MSG_APPLY);
        }
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            trafficBytes += out.length - data.length;
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
