package com.moengage.core.internal.model

/**
 * Raw response body of the config API.
 */
internal class ConfigApiData(val responseString: String)
