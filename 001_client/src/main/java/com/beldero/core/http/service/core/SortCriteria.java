package com.beldero.core.http.service.core;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NonnullElements;
import com.beldero.core.support.constraint.NotEmpty;
import com.google.common.collect.ImmutableList;

import java.util.List;

/** The fields to sort search results by, in order of precedence. */
public final class SortCriteria {

    /** The sort fields. */
    private final List<SortField> sortFields;

    /**
     * Constructor.
     * 
     * @param fields the fields to sort by, in order of precedence
     */
    public SortCriteria(@Nonnull @NonnullElements final SortField... fields) {
        sortFields = ImmutableList.copyOf(fields);
    }

    /** @return the fields to sort by, in order of precedence */
    @Nonnull @NonnullElements public List<SortField> getSortFields() {
        return sortFields;
    }

    /** Sort order. */
    public static enum Order {

        /** Smallest first. */
        ASCENDING,

        /** Largest first. */
        DESCENDING;
    }

    /** A field to sort by and its order. */
    public static final class SortField {

        /** The field name. */
        private final String fieldName;

        /** The sort order. */
        private final Order sortOrder;

        /**
         * Constructor.
         * 
         * @param name the field name
         * @param order the sort order
         */
        public SortField(@Nonnull @NotEmpty final String name, @Nonnull final Order order) {
            fieldName = name;
            sortOrder = order;
        }

        /** @return the field name */
        @Nonnull public String getFieldName() {
            return fieldName;
        }

        /** @return the sort order */
        @Nonnull public Order getSortOrder() {
            return sortOrder;
        }
    }
}
