/*
 * Keeps typed values in a preference file as encrypted strings. A put turns the value into text,
 * tags it with its type, encrypts it with an AES key from the key store and writes it. A get
 * decrypts the text, checks the tag and parses it, falling back to the caller's default on any
 * failure. Errors are logged, not thrown, so a failed put keeps the previous value.
 */
package com.moengage.core.internal.storage.preference

import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.RequiresApi
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.storage.SupportedEncryptionDataType
import com.moengage.core.internal.security.SecurityManager
import org.json.JSONArray
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

private const val KEY_STORE_PROVIDER = "AndroidKeyStore"

/**
 * get splits at the first separator only, so a value may itself contain it: the plain text
 * "<id>:a:b" reads back as "a:b".
 */
private const val VALUE_TYPE_SEPARATOR = ':'

/**
 * [MoESharedPreference] that keeps every value encrypted (ENCRYPTED_V2). A value is stored as the
 * cipher text of "<type id>:<value>", encrypted by the security module with the AES key held in
 * the device key store under [keyName].
 */
@RequiresApi(Build.VERSION_CODES.M)
internal class EncryptedSharedPreferenceImpl(
    private val keyName: String,
    private val sharedPreferences: SharedPreferences
) : MoESharedPreference {

    private val tag = "Core_EncryptedSharedPreferenceImpl"

    /**
     * Initialized on the first encrypt or decrypt. If creating the key throws, put or get catches
     * the error and the next access tries again.
     */
    private val secretKey: SecretKey by lazy { getOrCreateSecretKey() }

    override fun putString(key: String, value: String?) {
        // Null removes the entry, so a later getString returns the default.
        if (value == null) {
            removeKey(key)
            return
        }
        put(key, SupportedEncryptionDataType.STRING, value)
    }

    override fun getString(key: String, defaultValue: String?): String? =
        get(key, SupportedEncryptionDataType.STRING) ?: defaultValue

    override fun putBoolean(key: String, value: Boolean) {
        put(key, SupportedEncryptionDataType.BOOLEAN, value.toString())
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        get(key, SupportedEncryptionDataType.BOOLEAN)?.toBoolean() ?: defaultValue

    override fun putInt(key: String, value: Int) {
        put(key, SupportedEncryptionDataType.INT, value.toString())
    }

    override fun getInt(key: String, defaultValue: Int): Int =
        get(key, SupportedEncryptionDataType.INT)?.toIntOrNull() ?: defaultValue

    override fun putLong(key: String, value: Long) {
        put(key, SupportedEncryptionDataType.LONG, value.toString())
    }

    override fun getLong(key: String, defaultValue: Long): Long =
        get(key, SupportedEncryptionDataType.LONG)?.toLongOrNull() ?: defaultValue

    override fun putFloat(key: String, value: Float) {
        put(key, SupportedEncryptionDataType.FLOAT, value.toString())
    }

    override fun putStringSet(key: String, stringSet: Set<String>) {
        // An empty set is stored as "[]" and reads back as an empty set, not as the default.
        put(key, SupportedEncryptionDataType.STRING_SET, JSONArray(stringSet).toString())
    }

    override fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>? {
        val value = get(key, SupportedEncryptionDataType.STRING_SET) ?: return defaultValue
        val jsonArray = JSONArray(value)
        return (0 until jsonArray.length()).mapTo(mutableSetOf()) { jsonArray.getString(it) }
    }

    override fun removeKey(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    private fun put(key: String, type: SupportedEncryptionDataType, value: String) {
        try {
            // A null result from encrypt becomes an exception, so the single catch logs it and
            // skips the write.
            val cipherText = SecurityManager.encrypt(
                secretKey,
                "${type.id}$VALUE_TYPE_SEPARATOR$value".toByteArray(Charsets.UTF_8)
            ) ?: throw IllegalStateException("Encryption failed")
            sharedPreferences.edit().putString(key, cipherText).apply()
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag put() : key: $key" }
        }
    }

    /**
     * @return the stored value when it was stored with the given [type], else null.
     */
    private fun get(key: String, type: SupportedEncryptionDataType): String? {
        try {
            // A missing key returns here before secretKey is touched, so reads of absent keys
            // never open the key store.
            val cipherText = sharedPreferences.getString(key, null) ?: return null
            val plainText = SecurityManager.decrypt(secretKey, cipherText).toString(Charsets.UTF_8)
            val separatorIndex = plainText.indexOf(VALUE_TYPE_SEPARATOR)
            if (separatorIndex == -1) return null
            val storedType = SupportedEncryptionDataType.get(plainText.substring(0, separatorIndex).toInt())
            // A value written by putInt and read with getString, for example, yields null here, so
            // the getter returns its default.
            if (storedType != type) {
                Logger.print(LogLevel.ERROR) { "$tag get() : key: $key holds $storedType, not $type" }
                return null
            }
            return plainText.substring(separatorIndex + 1)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag get() : key: $key" }
        }
        return null
    }

    private fun getOrCreateSecretKey(): SecretKey {
        // AndroidKeyStore must be loaded, with a null parameter, before any key can be looked up.
        val keyStore = KeyStore.getInstance(KEY_STORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(keyName, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE_PROVIDER)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keyName,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        // The generated key is kept in the key store under keyName, so the next call finds it
        // instead of making a new one, and earlier cipher texts stay readable.
        return keyGenerator.generateKey()
    }
}
