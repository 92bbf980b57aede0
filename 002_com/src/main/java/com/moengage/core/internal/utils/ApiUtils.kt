package com.moengage.core.internal.utils

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import java.util.Locale
import org.json.JSONArray

private const val TAG = "Core_ApiUtils"

/**
 *  Utility method to convert JSONArray to Set of Strings.
 *
 *  @param jsonArray: The source JSONArray containing the string items
 *  @param shouldConvertToUpperCase: If this value is true, all strings will be converted to uppercase
 *
 *  @return Set of Strings corresponding to the items in the received JSONArray. The underlying implementation
 *          guarantees to provide an unmodifiable Set, and if there is an exception while converting the JSONArray
 *          one to one, it'll simply return an empty set.
 */
fun jsonArrayToStringSet(
    jsonArray: JSONArray?,
    shouldConvertToUpperCase: Boolean = false
): Set<String> {
    return try {
        buildSet {
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    var item = jsonArray.getString(i)
                    if (shouldConvertToUpperCase) {
                        // Locale.ROOT keeps the result independent of the device language, so the
                        // same input always gives the same uppercase string.
                        item = item.uppercase(Locale.ROOT)
                    }
                    // Blank items are skipped and repeated items collapse into one, so the set can
                    // be smaller than the array.
                    if (item.isNotBlank()) {
                        add(item)
                    }
                }
            }
        }
    } catch (t: Throwable) {
        // Any failure discards the items collected so far and returns an empty set instead of a
        // partial one.
        Logger.print(LogLevel.ERROR, t) { "$TAG jsonArrayToStringSet() : " }
        emptySet()
    }
}

/**
 * Converts a list to its equivalent JSONArray.
 *
 * @return the equivalent [JSONArray] of the given list.
 */
fun <T> listToJsonArray(list: List<T>): JSONArray {
    val jsonArray = JSONArray()
    list.forEach { jsonArray.put(it) }

    return jsonArray
}

/**
 * Converts a set to its equivalent JSONArray.
 *
 * @return the equivalent [JSONArray] of the given set.
 */
fun <T> setToJsonArray(set: Set<T>): JSONArray {
    val jsonArray = JSONArray()
    set.forEach { jsonArray.put(it) }

    return jsonArray
}
