package com.moengage.core.config

/**
 * Holds a fully qualified class name as plain text; moving or renaming that activity class will
 * not update this entry.
 */
internal val defaultOptOutActivities = setOf("com.moengage.pushbase.internal.activity.PermissionActivity")
