/*
 * Exception for an encryption key that is not valid, with the four usual Exception constructor
 * forms.
 */
package com.moengage.core.exceptions

public class InvalidEncryptionKeyException : Exception {

    /**
     * With no arguments, it uses a fixed default message.
     */
    public constructor() : super("Encryption Key is not valid")

    public constructor(detailMessage: String?) : super(detailMessage)

    public constructor(throwable: Throwable?) : super(throwable)

    public constructor(detailMessage: String?, throwable: Throwable?) : super(detailMessage, throwable)
}
