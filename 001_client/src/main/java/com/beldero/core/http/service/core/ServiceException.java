package com.beldero.core.http.service.core;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.beldero.core.support.constraint.Nullable;

/** An error of a service call, identified by a status code. */
public class ServiceException extends RuntimeException {

    /** Serial UID. */
    private static final long serialVersionUID = -2287530651406327213L;

    /** Status code identifying this error occurrence. */
    private final String statusCode;

    /**
     * Constructor.
     * 
     * @param code status code identifying this error occurrence
     * @param message message describing the error
     */
    public ServiceException(@Nonnull @NotEmpty final String code, @Nullable final String message) {
        this(code, message, null);
    }

    /**
     * Constructor.
     * 
     * @param code status code identifying this error occurrence
     * @param message message describing the error
     * @param cause any exception that caused this error to occur
     */
    public ServiceException(@Nonnull @NotEmpty final String code, @Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
        statusCode = code;
    }

    /** @return the status code identifying this error occurrence */
    @Nonnull public String getStatusCode() {
        return statusCode;
    }
}
