/*
 * Internal exception signalling that the SDK is not initialized, with the four usual Exception
 * constructor forms.
 */
package com.moengage.core.exceptions

internal class SdkNotInitializedException : Exception {

    /**
     * The no-argument form supplies a fixed default message.
     */
    internal constructor() : super("SDK is not initialized")

    internal constructor(detailMessage: String?) : super(detailMessage)

    internal constructor(throwable: Throwable?) : super(throwable)

    internal constructor(detailMessage: String?, throwable: Throwable?) : super(detailMessage, throwable)
}
