package com.beldero.core.support.constraint;

/** Checks of values against constraints. */
public final class Constraints {

    /** Constructor. */
    private Constraints() {
    }

    /**
     * Checks that a value is not below a threshold.
     * 
     * @param threshold the lowest value allowed
     * @param value the value to check
     * @param message message of the exception thrown when the check fails
     * @throws ConstraintViolationException if the value is below the threshold
     */
    public static void isGreaterThanOrEqual(final long threshold, final long value, @Nullable final String message) {
        if (value < threshold) {
            throw new ConstraintViolationException(message);
        }
    }
}
