package com.beldero.core.support.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotated collection holds no null elements. Documentation only: nothing checks it. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NonnullElements {
}
