/*
 * Wraps one project identifier in a serializable value, with a factory for the default instance.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
internal data class ProjectConfig(
    val projectId: String
) {
    companion object {
        fun defaultConfig(): ProjectConfig {
            return ProjectConfig("")
        }
    }
}
