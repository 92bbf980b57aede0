package com.moengage.core.model

/**
 * An [Enum] which represents the gender for the MoEngage User.
 */
enum class UserGender {

    /**
     * Male user.
     */
    MALE,

    /**
     * Female user.
     */
    FEMALE,

    /**
     * User belonging to other gender categories.
     */
    OTHER
}
