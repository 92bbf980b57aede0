package com.moengage.core.internal.debugger

import com.moengage.core.internal.BaseModuleHandler

/**
 * Implemented by the integration verifier module, which IntegrationVerifierManager loads by name.
 */
internal interface IntegrationVerifierHandler : BaseModuleHandler
