package com.beldero.core.support.primitive;

import com.beldero.core.support.constraint.Nullable;

/** Helpers for strings. */
public final class StringSupport {

    /** Constructor. */
    private StringSupport() {
    }

    /**
     * Trims a string.
     * 
     * @param value the string to trim
     * @return the trimmed string, or null if the string is null or holds only whitespace
     */
    @Nullable public static String trimOrNull(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
