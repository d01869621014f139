package net.callevia.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a task that only reads, from snapshots, and so may run on the async pool rather than on
 * the thread that owns the region. Checked by {@link ContractValidator}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AsyncReadOnly {
}
