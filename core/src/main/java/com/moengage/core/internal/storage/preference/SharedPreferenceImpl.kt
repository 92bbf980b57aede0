/*
 * Passes each call straight to Android's SharedPreferences, storing values under their native
 * types. Every write opens its own editor and uses apply, so readers see it at once while it is
 * written to disk in the background.
 */
package com.moengage.core.internal.storage.preference

import android.content.SharedPreferences

/**
 * Plain [MoESharedPreference] over an Android [SharedPreferences] file.
 */
internal class SharedPreferenceImpl(private val sharedPreferences: SharedPreferences) : MoESharedPreference {

    override fun putString(key: String, value: String?) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun getString(key: String, defaultValue: String?): String? =
        sharedPreferences.getString(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        sharedPreferences.getBoolean(key, defaultValue)

    override fun putInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    /**
     * Android's typed getters throw ClassCastException when the key holds another type, and
     * nothing here catches it.
     */
    override fun getInt(key: String, defaultValue: Int): Int = sharedPreferences.getInt(key, defaultValue)

    override fun putLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    override fun getLong(key: String, defaultValue: Long): Long = sharedPreferences.getLong(key, defaultValue)

    override fun putFloat(key: String, value: Float) {
        sharedPreferences.edit().putFloat(key, value).apply()
    }

    override fun putStringSet(key: String, stringSet: Set<String>) {
        sharedPreferences.edit().putStringSet(key, stringSet).apply()
    }

    /**
     * Android hands back the set it holds, so callers should copy it before changing it.
     */
    override fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>? =
        sharedPreferences.getStringSet(key, defaultValue)

    override fun removeKey(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }
}
