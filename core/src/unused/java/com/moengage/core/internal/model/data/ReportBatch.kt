/*
 * Defines the string keys used for batch metadata and device attributes, plus an extension that
 * checks whether batch identifiers hold any value.
 */
package com.moengage.core.internal.model.data

internal const val INTEGRATED_MODULES_META_KEY = "integratedModules"

internal const val BATCH_ATTR_SEGMENT_ID = "segment_id"
internal const val BATCH_ATTR_M_PARTICLE_ID = "m_particle_id"
internal const val BATCH_ATTR_VIEWS_COUNT = "viewsCount"
internal const val BATCH_ATTR_VIEWS_INFO = "viewsInfo"
internal const val BATCH_ATTR_SOURCE = "source"
internal const val BATCH_ATTR_SESSION = "session"
internal const val BATCH_ATTR_INTEGRATION_TYPE = "integrations"
internal const val BATCH_ATTR_FEATURES_USAGE = "featuresUsage"
internal const val ATTR_DEVICE_ATTRIBUTE = "device"
internal const val ATTR_CUSTOM_DEVICE_ATTRIBUTE = "custom_attributes"

/**
 * Returns true if any one of the five identifier fields is non-null; an instance with all five
 * null gives false.
 */
internal fun BatchIdentifiers.hasAnyIdentifier(): Boolean {
    return moeUserId != null || userIdentities != null || previousIdentities != null
            || segmentAnonymousId != null || mParticleAnonymousId != null
}
