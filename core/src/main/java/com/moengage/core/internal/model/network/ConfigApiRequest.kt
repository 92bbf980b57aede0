/*
 * Request for the config call: the given BaseRequest goes to the superclass constructor, plus an
 * encryption flag and integration list.
 */
package com.moengage.core.internal.model.network

import com.moengage.core.internal.model.IntegrationMeta

internal class ConfigApiRequest(
    val baseRequest: BaseRequest,
    val isEncryptionEnabled: Boolean,
    val integrations: List<IntegrationMeta>
) : BaseRequest(baseRequest)
