package com.beldero.core.support.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Instances of the annotated class must not be shared between threads without outside synchronization. Documentation only: nothing checks it. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NotThreadSafe {
}
