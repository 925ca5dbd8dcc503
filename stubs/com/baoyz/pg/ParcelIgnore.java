/*
 * Stand-in for the ParcelableGenerator library's annotation (com.baoyz.pg, not served by a registry):
 * a field that PG leaves out of the Parcel.
 */
package com.baoyz.pg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParcelIgnore {
}
