/*
 * Stand-in for the host platform's structure library, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package swim.structure;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the Form through which a host converts a type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Kind {
}
