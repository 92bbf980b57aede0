package com.moengage.core.internal.collection

import kotlin.reflect.KProperty

/**
 * The VarLazy Class works similar to the Kotlin Lazy delegate, but the difference in this is the
 * var keyword, so the instance can later be set with a new value, if required.
 */
internal class VarLazy<T>(private val initializer: () -> T) {

    @Volatile
    private var _value: Any? = com.moengage.core.internal.collection.UNINITIALIZED_VALUE

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The volatile field is copied to a local so the check and the return see the same value.
        val _v1 = _value
        // The check compares identity with the sentinel, so null can be stored as a real value.
        if (_v1 !== com.moengage.core.internal.collection.UNINITIALIZED_VALUE) {
            return _v1 as T
        }

        // The value is checked again under the lock so two first reads don't both run initializer.
        // If initializer throws, the value stays unset and the next read retries.
        return synchronized(this) {
            val _v2 = _value
            if (_v2 !== com.moengage.core.internal.collection.UNINITIALIZED_VALUE) {
                _v2 as T
            } else {
                val typedValue = initializer()
                _value = typedValue
                typedValue
            }
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(this) {
            _value = value
        }
    }
}
