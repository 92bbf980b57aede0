package com.moengage.core.internal.model.meta

import android.net.Uri
import android.os.Bundle

/**
 * Holds [Uri] and [Bundle] of [android.content.Intent].
 */
internal data class IntentMetaData(
    val intentUri: Uri?,
    val intentExtras: Bundle?
)
