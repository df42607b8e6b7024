/*
 * Encrypts a byte array with AES in CBC mode with PKCS5 padding. Each call builds a new Cipher
 * from the caller's key and IV and returns the whole ciphertext.
 */
package com.sybedor;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesUtil {
    public static final int defaultMode = 0;

    public static byte[] encryptAesCbc(byte[] iv, byte[] key, byte[] plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must be 16 bytes and the key 16, 24 or 32 bytes, or init throws. Padding always
        // adds 1 to 16 bytes, so both 20 and 16 bytes of plaintext become 32.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(plainText);
    }
}
