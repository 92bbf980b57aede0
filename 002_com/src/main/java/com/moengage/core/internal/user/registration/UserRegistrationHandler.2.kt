package com.moengage.core.internal.user.registration

/**
 * This is the maximum retry count for the user registration
 */
private const val MAX_RETRY_COUNT = 3
