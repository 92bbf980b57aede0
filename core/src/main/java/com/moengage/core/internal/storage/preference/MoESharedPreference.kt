/*
 * Lets callers read and write per-instance settings without knowing whether values are stored
 * plainly or encrypted; each getter returns its defaultValue when the key holds nothing readable.
 */
package com.moengage.core.internal.storage.preference

/**
 * Key-value store of an SDK instance, backed by a preference file.
 */
internal interface MoESharedPreference {

    /**
     * Both implementations treat a null value as removing the key.
     */
    fun putString(key: String, value: String?)

    fun getString(key: String, defaultValue: String?): String?

    fun putBoolean(key: String, value: Boolean)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun putInt(key: String, value: Int)

    fun getInt(key: String, defaultValue: Int): Int

    fun putLong(key: String, value: Long)

    fun getLong(key: String, defaultValue: Long): Long

    fun putFloat(key: String, value: Float)

    fun putStringSet(key: String, stringSet: Set<String>)

    fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>?

    fun removeKey(key: String)
}
