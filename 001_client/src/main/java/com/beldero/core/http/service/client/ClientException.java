package com.beldero.core.http.service.client;

import com.beldero.core.http.service.core.ServiceException;
import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.beldero.core.support.constraint.Nullable;

/** Generic exception thrown by outbound service clients when generating a client response */
public class ClientException extends ServiceException {

    /** Client error status code. */
    public static final String STATUS_CODE = "framework:client";

    /** Serial UID. */
    private static final long serialVersionUID = 1840068080070143321L;
    
    /** Constructor.
     * @param message message describing what the request was attempting */
    public ClientException(@Nullable final String message) {
        // Uses the generic "framework:client" code and no cause.
        this(ClientException.STATUS_CODE, message, null);
    }

    /** Constructor.
     * @param statusCode status code identifying this error occurrence
     * @param message message describing what the request was attempting */
    public ClientException(@Nonnull @NotEmpty final String statusCode, @Nullable final String message) {
        // Subclasses pass their own codes through these constructors.
        this(statusCode, message, null);
    }

    /** Constructor.
     * 
     * @param statusCode status code identifying this error occurrence
     * @param message message describing what the request was attempting
     * @param cause any exception that caused this error to occur */
    public ClientException(@Nonnull @NotEmpty final String statusCode, @Nullable final String message, @Nullable final Throwable cause) {
        // The status code goes to ServiceException along with the message and cause.
        super(statusCode, message, cause);
    }

}
