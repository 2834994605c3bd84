/*
 * Encrypts and decrypts message text with AES in ECB mode with PKCS5 padding. The key string's
 * UTF-8 bytes are the raw key, and cipher text travels as Base64. Both directions get their cipher
 * from one factory, so they follow the same key rule.
 */
package com.vallerex.cloudgame.message.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the message data: the key's UTF-8 bytes are the AES key, the cipher text travels as
 * Base64.
 */
public class AESYUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encryptAES(String key, String data) throws Exception {
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line, so it fits inside a JSON string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decryptAES(String key, String data) throws Exception {
        byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The key's UTF-8 length must be 16, 24 or 32 bytes or init throws, so the tests' 16-character
     * key gives AES-128.
     */
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
