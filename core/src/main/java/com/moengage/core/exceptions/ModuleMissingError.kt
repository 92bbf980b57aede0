package com.moengage.core.exceptions

/**
 * Thrown when a feature is enabled but the module it needs is not integrated.
 */
public class ModuleMissingError(message: String) : Error(message)
