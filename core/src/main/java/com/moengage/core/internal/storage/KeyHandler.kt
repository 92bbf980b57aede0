/*
 * Supplies the database encryption key by reading it from encrypted shared preferences, and
 * generates and stores a new random key when none is saved, so later calls return that same key.
 */
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import java.security.SecureRandom

/**
 * Responsible for returning database encryption key
 */
class KeyHandler {
    fun getEncryptionKey(context: Context, sdkInstance: SdkInstance): String {
        val preference = StorageProvider.getEncryptedSharedPreferences(context, sdkInstance)
        var key = preference.getString("data_encryption", null)
        // A blank stored value counts as missing and is replaced.
        if (key.isNullOrBlank()) {
            key = generateEncryptionKey()
            preference.putString("data_encryption", key)
        }
        return key
    }

    private fun generateEncryptionKey(): String {
        val leftLimit = 48 // numeral '0'
        val rightLimit = 122 // letter 'z'
        val targetStringLength = 32
        val random = SecureRandom()
        val randomInts = ArrayList<Int>(targetStringLength)
        for (i in 0 until targetStringLength) {
            // nextInt(75) yields 0..74, so each code point falls in 48..122; for example, 0 gives
            // '0' and 74 gives 'z'.
            randomInts.add(leftLimit + random.nextInt(rightLimit - leftLimit + 1))
        }
        val buffer = StringBuffer(targetStringLength)
        for (i in randomInts) {
            buffer.appendCodePoint(i)
        }
        return buffer.toString()
    }
}
