package com.beldero.core.support.constraint;

/** Thrown when a value breaks a constraint. */
public class ConstraintViolationException extends RuntimeException {

    /** Serial UID. */
    private static final long serialVersionUID = -4315268204155373524L;

    /**
     * Constructor.
     * 
     * @param message message describing the broken constraint
     */
    public ConstraintViolationException(@Nullable final String message) {
        super(message);
    }
}
