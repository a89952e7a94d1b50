package com.vivo.analytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks SDK classes and members that apps reach by name, so that shrinking keeps them.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
