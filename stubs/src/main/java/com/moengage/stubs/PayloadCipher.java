// Part of the stand-in for the vendor's backend (replaced for local runs and tests).
package com.moengage.stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The payload encryption the SDK uses for "MOE-PAYLOAD-ENC-ALGO: V2": AES/GCM/NoPadding with a
 * 32-byte IV and a 128-bit tag; the wire text is Base64(IV ‖ ciphertext ‖ tag). The SDK writes
 * Android's line-wrapped Base64, so it is read with the MIME decoder.
 */
public final class PayloadCipher {

    private static final int IV_LENGTH = 32;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PayloadCipher() {
    }

    public static String decrypt(byte[] key, String cipherText) throws GeneralSecurityException {
        byte[] bytes = Base64.getMimeDecoder().decode(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH),
                StandardCharsets.UTF_8);
    }

    public static String encrypt(byte[] key, String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array());
    }

    /** A fresh random AES-256 key. */
    public static byte[] newKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * The key in the form the SDK's network security config takes (its encoded debug/release key):
     * Base64 of the JSON text {"key": Base64(raw key), "version": version}.
     */
    public static String sdkEncodedKey(byte[] key, String version) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("key", Base64.getEncoder().encodeToString(key));
        json.put("version", version);
        return Base64.getEncoder().encodeToString(Json.write(json).getBytes(StandardCharsets.UTF_8));
    }
}
