package com.moengage.core.internal.initialisation

import com.moengage.core.DataCenter

/**
 * Fixed shared default for the data center, set to DATA_CENTER_1.
 */
internal val DEFAULT_DATA_CENTER: DataCenter = DataCenter.DATA_CENTER_1
