/*
 * Stand-in for the SpotBugs annotation that suppresses a warning; it has no effect at run time.
 */
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses the named SpotBugs warnings on the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /**
     * @return the names of the suppressed warnings
     */
    String[] value() default {};

    /**
     * @return why the warnings do not apply
     */
    String justification() default "";
}
