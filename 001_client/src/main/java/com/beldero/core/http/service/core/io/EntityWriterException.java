package com.beldero.core.http.service.core.io;

import com.beldero.core.http.service.core.ServiceException;
import com.beldero.core.support.constraint.Nullable;

/** Thrown when an entity can not be written. */
public class EntityWriterException extends ServiceException {

    /** Error status code. */
    public static final String STATUS_CODE = "framework:entity:write";

    /** Serial UID. */
    private static final long serialVersionUID = 6045213830432776158L;

    /**
     * Constructor.
     * 
     * @param message message describing what could not be written
     */
    public EntityWriterException(@Nullable final String message) {
        super(EntityWriterException.STATUS_CODE, message);
    }
}
