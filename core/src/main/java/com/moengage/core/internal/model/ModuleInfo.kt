package com.moengage.core.internal.model

import kotlinx.serialization.Serializable

/**
 * Module info holds module name and version
 *
 * @property name module name.
 * @property version sdk version of the module.
 * @property isNestedModule true if this is a sub module to a parent module.
 */
@Serializable
data class ModuleInfo(val name: String, val version: String, val isNestedModule: Boolean) {

    /**
     * Two-argument form for top-level modules, where isNestedModule is always false.
     */
    constructor(name: String, version: String) : this(name, version, false)
}
