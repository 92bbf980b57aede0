package com.moengage.core.internal.debugger

import com.moengage.core.internal.BaseModuleHandler

/**
 * Implemented by the SDK debugger module, which SDKDebuggerManager loads by name.
 */
internal interface SDKDebuggerHandler : BaseModuleHandler
