package com.beldero.core.http.service.core.io;

import com.beldero.core.http.service.core.ServiceException;
import com.beldero.core.support.constraint.Nullable;

/** Thrown when an entity can not be read. */
public class EntityReaderException extends ServiceException {

    /** Error status code. */
    public static final String STATUS_CODE = "framework:entity:read";

    /** Serial UID. */
    private static final long serialVersionUID = -3307541839244519712L;

    /**
     * Constructor.
     * 
     * @param message message describing what could not be read
     */
    public EntityReaderException(@Nullable final String message) {
        super(EntityReaderException.STATUS_CODE, message);
    }
}
