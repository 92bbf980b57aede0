package com.moengage.core.internal.collection

/**
 * Marks a [VarLazy] whose value has not been computed yet.
 */
internal object UNINITIALIZED_VALUE
