package com.moengage.core.internal.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.IntegrationPartner
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Evaluates whether a [JSONObject] is null or blank.
 *
 * This method checks if a [JSONObject] is `null` or if it has a length of 0,
 * indicating that the object does not contain any key-value pairs.
 *
 * @return `true` if the [JSONObject] is `null` or empty (has a length of 0);
 *         otherwise, `false`.
 */
inline fun JSONObject?.isNullOrBlank(): Boolean {
    return this == null || this.length() == 0
}

/**
 * Safely retrieves the [PackageInfo] for a given package name, using the appropriate API
 * depending on the Android version. For Android 13 (API level 33) and above, the method
 * uses the new API with [PackageManager.PackageInfoFlags]. For versions below Android 13,
 * it falls back to the deprecated method using integer flags.
 *
 * @param packageName The name of the package for which to retrieve information.
 * @param flags The additional flags to modify the returned [PackageInfo].
 * @return The [PackageInfo] object containing details of the package.
 */
@Suppress("DEPRECATION")
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo {
    // API 33 and above take PackageInfoFlags, which wrap the flags as a long.
    return if (Build.VERSION.SDK_INT >= 33) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageInfo(packageName, flags)
    }
}

/**
 * Indents each nesting level by four spaces.
 */
internal fun JSONObject.formattedString(): String = toString(4)

internal fun JSONArray.filterNonNull(): JSONArray {

    val jsonArrayWithNonNull = JSONArray()
    for (index in 0 until length()) {
        if (isNull(index)) {
            continue
        }
        // Nested containers are filtered recursively and dropped if nothing is left, so [1, null,
        // [null]] becomes [1].
        when (val item = get(index)) {
            is JSONArray -> {
                val filteredArray = item.filterNonNull()
                if (filteredArray.length() > 0) {
                    jsonArrayWithNonNull.put(filteredArray)
                }
            }
            is JSONObject -> {
                val filteredObject = item.filterNonNull()
                if (filteredObject.length() > 0) {
                    jsonArrayWithNonNull.put(filteredObject)
                }
            }
            else -> {
                jsonArrayWithNonNull.put(get(index))
            }
        }
    }
    return jsonArrayWithNonNull
}

internal fun JSONObject.filterNonNull(): JSONObject {
    val filteredObjectWithNonNull = JSONObject()
    for (itemKey: String in keys()) {
        val itemValue = opt(itemKey)

        when {
            // JSONObject.NULL is treated the same as an absent value, so the key is omitted from
            // the result.
            itemValue == null || itemValue == JSONObject.NULL -> {
                continue
            }
            itemValue is JSONObject -> {
                val filteredObject = itemValue.filterNonNull()
                // An object that is empty after filtering is dropped, so {"a": {"b": null}}
                // becomes {}.
                if (!filteredObject.isNullOrBlank()) {
                    filteredObjectWithNonNull.put(itemKey, filteredObject)
                }
            }
            itemValue is JSONArray -> {
                val filteredArray = itemValue.filterNonNull()
                if (filteredArray.length() > 0) {
                    filteredObjectWithNonNull.put(itemKey, filteredArray)
                }
            }
            else -> {
                filteredObjectWithNonNull.put(itemKey, itemValue)
            }
        }
    }

    return filteredObjectWithNonNull
}

internal fun ModuleInfo.mapModuleInfoWithName(customIntegratedModuleMapper: Map<String, String>): ModuleInfo {
    // A custom mapping, when present, overrides the derived name.
    val customIntegratedModuleName = customIntegratedModuleMapper[name]
    return if (customIntegratedModuleName != null) {
        ModuleInfo(
            name = customIntegratedModuleName,
            version = version,
            isNestedModule = isNestedModule
        )
    } else {
        // Splits on hyphens and capitalises every segment after the first, for example
        // "push-amp-kit" gives "pushAmpKit".
        val moduleName = name.split("-").mapIndexed { index, word ->
            if (index == 0) {
                word
            } else {
                word.replaceFirstChar {
                    // Uses the device default locale, so the derived name can differ between
                    // devices set to different languages.
                    if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                }
            }
        }.joinToString("")

        ModuleInfo(
            name = moduleName,
            version = version,
            isNestedModule = isNestedModule
        )
    }
}

internal fun SdkInstance.hasPartnerIntegration(): Boolean {
    // Only SEGMENT and M_PARTICLE count as partner integrations; any other partner gives false.
    return (initConfig.integrationPartner != null &&
            (initConfig.integrationPartner == IntegrationPartner.SEGMENT ||
                    initConfig.integrationPartner == IntegrationPartner.M_PARTICLE))
}

/**
 * Returns the first entry matching [predicate], or null.
 */
internal inline fun <K, V> Map<K, V>.filterFirst(predicate: (Map.Entry<K, V>) -> Boolean): Map.Entry<K, V>? =
    entries.firstOrNull(predicate)
