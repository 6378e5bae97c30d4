package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.beldero.core.support.constraint.Nullable;

/** Thrown by outbound service clients when generating a client response */
public class InvalidResponseException extends ClientException {

    /** Client error status code. */
    public static final String STATUS_CODE = "framework:client:response";

    /** Serial UID. */
    private static final long serialVersionUID = 6982499912935403247L;

    /** Constructor.
     * @param message message describing what the request was attempting */
    public InvalidResponseException(@Nullable final String message) {
        // Defaults to "framework:client:response" with no cause.
        this(InvalidResponseException.STATUS_CODE, message, null);
    }

    /** Constructor.
     * @param statusCode status code identifying this error occurrence
     * @param message message describing what the request was attempting */
    public InvalidResponseException(@Nonnull @NotEmpty final String statusCode, @Nullable final String message) {
        // The subclasses for content type and status use the three-argument form with their own
        // codes.
        this(statusCode, message, null);
    }

    /** Constructor.
     * 
     * @param statusCode status code identifying this error occurrence
     * @param message message describing what the request was attempting
     * @param cause any exception that caused this error to occur */
    public InvalidResponseException(@Nonnull @NotEmpty final String statusCode, @Nullable final String message,
            @Nullable final Throwable cause) {
        // Delegates unchanged to ClientException.
        super(statusCode, message, cause);
    }

}
