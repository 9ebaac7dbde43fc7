/*
 * Stand-in for the host product's marker annotation of internal API; it has no effect.
 */
package com.inet.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a type as API for use inside the host product.
 */
@Documented
public @interface InternalApi {
}
