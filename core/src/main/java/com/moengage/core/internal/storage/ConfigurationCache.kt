/*
 * Keeps configuration state in memory: a set of screen names already sent and a list of
 * integration metadata, which only grow through the add and initialise calls.
 */
package com.moengage.core.internal.storage

import com.moengage.core.internal.model.IntegrationMeta

internal class ConfigurationCache {
    private val mutableSentScreenNames = mutableSetOf<String>()
    private val mutableIntegrations = mutableListOf<IntegrationMeta>()

    /**
     * Returns the backing set itself, so later additions show through to callers.
     */
    val sentScreenNames: Set<String>
        get() {
            return mutableSentScreenNames
        }

    /**
     * Merges into existing entries rather than replacing them, and duplicates collapse.
     */
    fun initialiseSentScreens(sentScreenNames: Set<String>) {
        mutableSentScreenNames.addAll(sentScreenNames)
    }

    fun addScreenToSentList(screenName: String) {
        mutableSentScreenNames.add(screenName)
    }

    val integrations: List<IntegrationMeta>
        get() = mutableIntegrations

    fun addIntegration(meta: IntegrationMeta) {
        mutableIntegrations.add(meta)
    }
}
