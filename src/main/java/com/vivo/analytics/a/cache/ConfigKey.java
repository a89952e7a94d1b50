package com.vivo.analytics.a.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field of a PreferenceCache subclass to a preference key. group selects the fields that
 * applyGroup/commitGroup write; encrypt stores the value through the cache's AesCipher.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigKey {
    String value();

    int group() default 0;

    boolean encrypt() default false;
}
