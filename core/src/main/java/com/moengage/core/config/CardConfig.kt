/*
 * Holds card display settings, namely two image Ints, a date format string and a swipe-refresh
 * flag, all fixed at construction and serializable. defaultConfig builds one from package-level
 * default constants.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

/**
 * Configuration for the cards shown by the SDK.
 */
@Serializable
class CardConfig(
    val placeHolderImage: Int,
    val inboxEmptyImage: Int,
    val dateFormat: String,
    val isSwipeRefreshEnabled: Boolean
) {

    override fun toString(): String {
        return "(placeHolderImage=$placeHolderImage, inboxEmptyImage=$inboxEmptyImage, " +
            "dateFormat='$dateFormat', isSwipeRefreshEnabled=$isSwipeRefreshEnabled)"
    }

    companion object {
        /**
         * JvmStatic lets Java call CardConfig.defaultConfig() directly, and each call builds a new
         * instance.
         */
        @JvmStatic
        fun defaultConfig() = CardConfig(
            CARD_CONFIG_DEFAULT_PLACE_HOLDER_IMAGE_RESOURCE_ID,
            CARD_CONFIG_DEFAULT_EMPTY_INBOX_IMAGE_RESOURCE_ID,
            CARD_CONFIG_DEFAULT_DATE_FORMAT,
            CARD_CONFIG_DEFAULT_SWIPE_REFRESH_STATE
        )
    }
}
