package com.moengage.core.model

import androidx.annotation.Keep

/**
 * An enum that represents code that indicates the reason of request failure.
 */
@Keep
public enum class RequestFailureReasonCode {

    /**
     * Failure reason code that indicates that the requested feature is disabled on the server.
     */
    FEATURE_DISABLED,

    /**
     * [NetworkResult.Failure] response code which indicates reason of failure was sdk state.
     */
    SDK_STATE,

    /**
     * Failure reason code that indicates that the network call failed with an error code
     * starting with 5.
     */
    SERVER_ERROR,

    /**
     * Failure reason code that indicates that the network call failed with an error
     * status code starting with 4, except code 401.
     */
    NETWORK_ERROR,

    /**
     * Failure reason code that indicates that the network call failed as the response body
     * returned from server was in invalid format.
     */
    PARSE_ERROR,

    /**
     * Failure reason code that indicates an exception while network call was unknown.
     */
    UNKNOWN_ERROR
}
