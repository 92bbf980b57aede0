package com.moengage.core.exceptions

/**
 * Thrown when the SDK's configuration is incomplete or inconsistent.
 */
public class ConfigurationMismatchError(message: String) : Error(message)
