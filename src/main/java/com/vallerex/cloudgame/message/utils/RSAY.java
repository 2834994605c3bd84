/*
 * Recovers the AES key. loadPrivateKey turns Base64 PKCS#8 text into an RSA private key, and
 * decryptByPrivateKey uses that key to open Base64 cipher text sealed with the matching public
 * key, reading the result as UTF-8.
 */
package com.vallerex.cloudgame.message.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA of the key exchange: the cloud client encrypts the AES key with the project's public key.
 */
public class RSAY {

    public static PrivateKey loadPrivateKey(String key) throws Exception {
        byte[] encoded = Base64.decode(key, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public static String decryptByPrivateKey(String data, PrivateKey key) throws Exception {
        // PKCS1 padding must match the sender's, and Example.rsaKeyAnswer encrypts with this same
        // transformation.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
