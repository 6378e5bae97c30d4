package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nullable;

/** Thrown by clients when the response status is invalid. */
public class InvalidResponseStatusException extends InvalidResponseException {

    /** Client error status code. */
    public static final String STATUS_CODE = "framework:client:response:status:invalid";

    /** Serial UID. */
    private static final long serialVersionUID = -5070499428257473136L;

    /** The invalid status code on the response. */
    private final int statusCode;

    /**
     * Constructor.
     * 
     * @param code the invalid status code returned from the call.
     */
    public InvalidResponseStatusException(@Nullable final int code) {
        // Example: 503 gives "The following response status was invalid: 503". A primitive int
        // always holds a value.
        super(InvalidResponseStatusException.STATUS_CODE, "The following response status was invalid: "
                + code, null);
        statusCode = code;
    }

    /** @return the invalid status code on the response */
    @Nullable public int getInvalidStatusCode() {
        return statusCode;
    }

}
