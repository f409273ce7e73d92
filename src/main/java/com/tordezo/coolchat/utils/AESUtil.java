/*
 * Encrypts and decrypts text through AESCrypt with a working key that is itself decrypted from the
 * caller's ciphertext using the built-in raw key. The working key is decrypted on first use and
 * then cached in a static field that both public methods share.
 */
package com.tordezo.coolchat.utils;

import android.text.TextUtils;

import java.security.GeneralSecurityException;

public class AESUtil {
    private static final String rawkey = "RAW_KEY_PLACEHOLDER";
    /**
     * Working key cached across calls; it stays empty until the first successful getKey.
     */
    private static String key;

    /**
     * 用rawkey解密出key，只解密一次
     *
     * @throws GeneralSecurityException
     */
    private static String getKey(String crypedtext) throws GeneralSecurityException {
        // Once a non-empty key is cached, later calls return it and ignore the crypedtext they
        // pass, so the first caller's ciphertext fixes the key for the process.
        if (TextUtils.isEmpty(key)) {
            key = AESCrypt.decrypt(rawkey, crypedtext);
        }
        return key;
    }

    public static String encrypt(String crypedtext, String originalText) throws GeneralSecurityException {
        String encrypedstring = AESCrypt.encrypt(getKey(crypedtext), originalText);
        return encrypedstring;
    }

    public static String decrypt(String crypedtext, String encrypedstring) throws GeneralSecurityException {
        String originalText = AESCrypt.decrypt(getKey(crypedtext), encrypedstring);
        return originalText;
    }

}
