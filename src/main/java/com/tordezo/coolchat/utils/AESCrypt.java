/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode and PKCS5 padding. Both directions build
 * their Cipher through cipher(), which derives the key from the password. A message therefore
 * decrypts only with the same password and the same IV used to encrypt it.
 */
package com.tordezo.coolchat.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based AES: the key is the SHA-256 of the password, the cipher text is Base64.
 */
public class AESCrypt {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * Shared by encrypt and decrypt, so cipher text made here decrypts only with this IV.
     */
    private static final byte[] IV = new byte[16];

    public static String encrypt(String password, String message) throws GeneralSecurityException {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password);
        // NO_WRAP yields one Base64 line with no line breaks, which decrypt reads with the same
        // flag.
        return Base64.encodeToString(cipher.doFinal(message.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public static String decrypt(String password, String base64Cipher) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(base64Cipher, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
        return new String(cipher(Cipher.DECRYPT_MODE, password).doFinal(data), UTF8);
    }

    private static Cipher cipher(int mode, String password) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, so the key is always AES-256, whatever the password length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
