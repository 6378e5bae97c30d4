package com.beldero.core.support.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotated value is never null. Documentation only: nothing checks it. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nonnull {
}
