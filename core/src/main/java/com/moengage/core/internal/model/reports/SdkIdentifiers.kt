package com.moengage.core.internal.model.reports

/**
 * Class to hold the bare minimum identifiers required to batch a data point
 */
internal class SdkIdentifiers(
    val userAttributeUniqueId: String?,
    val partnerIntegrationUniqueId: String?,
    val sdkUniqueId: String,
    val identity: Map<String, String>?,
    val previousIdentity: Map<String, String>?,
)
