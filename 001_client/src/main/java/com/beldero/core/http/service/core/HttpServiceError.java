package com.beldero.core.http.service.core;

import com.beldero.core.support.constraint.Nullable;

/** The body of an error answer of a service. */
public final class HttpServiceError {

    /** Status code identifying the error. */
    private final String apiStatusCode;

    /** Message describing the error. */
    private final String apiMessage;

    /**
     * Constructor.
     * 
     * @param statusCode status code identifying the error
     * @param message message describing the error
     */
    public HttpServiceError(@Nullable final String statusCode, @Nullable final String message) {
        apiStatusCode = statusCode;
        apiMessage = message;
    }

    /** @return the status code identifying the error */
    @Nullable public String getApiStatusCode() {
        return apiStatusCode;
    }

    /** @return the message describing the error */
    @Nullable public String getApiMessage() {
        return apiMessage;
    }
}
