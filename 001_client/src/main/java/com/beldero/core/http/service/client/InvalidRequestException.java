package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.beldero.core.support.constraint.Nullable;

/** Thrown by outbound service clients when the request is invalid. */
public class InvalidRequestException extends ClientException {

    /** Client error status code. */
    public static final String STATUS_CODE = "framework:client:request";

    /** Serial UID. */
    private static final long serialVersionUID = -1829192157636914451L;

    /**
     * Constructor.
     * 
     * @param message message describing what the request was attempting
     */
    public InvalidRequestException(@Nullable final String message) {
        // Defaults to "framework:client:request" with no cause.
        this(InvalidRequestException.STATUS_CODE, message, null);
    }

    /**
     * Constructor.
     * 
     * @param statusCode status code identifying this error occurrence
     * @param message message describing what the request was attempting
     */
    public InvalidRequestException(@Nonnull @NotEmpty final String statusCode, @Nullable final String message) {
        // Lets subclasses supply their own code.
        this(statusCode, message, null);
    }

    /**
     * Constructor.
     * 
     * @param statusCode status code identifying this error occurrence
     * @param message message describing what the request was attempting
     * @param cause any exception that caused this error to occur
     */
    public InvalidRequestException(@Nonnull @NotEmpty final String statusCode, @Nullable final String message,
            @Nullable final Throwable cause) {
        // Delegates unchanged to ClientException.
        super(statusCode, message, cause);
    }
}
