package com.moengage.core.internal.model.storage

/**
 * @suppress
 * This enum defines all the possible states of shared preferences in Moengage.
 * It does not hold any data but provides the current pref state.
 * */
internal enum class SharedPrefState {
    /**
     * Preferences are stored without encryption; the other two states are encrypted.
     */
    NON_ENCRYPTED,
    ENCRYPTED_V1,
    ENCRYPTED_V2
}
