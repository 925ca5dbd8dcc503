/*
 * Stand-in for the ParcelableGenerator library's annotation (com.baoyz.pg, not served by a registry):
 * marks a class whose fields PG writes to and reads from a Parcel.
 */
package com.baoyz.pg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Parcelable {
}
