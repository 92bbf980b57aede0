/*
 * Marker type that adds nothing beyond BaseModuleHandler.
 */
package com.moengage.core.internal.inbox.ui

import com.moengage.core.internal.BaseModuleHandler

internal interface InboxUIHandler : BaseModuleHandler
