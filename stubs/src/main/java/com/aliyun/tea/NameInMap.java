/*
 * Stand-in for the target service SDK runtime's field-name annotation: the name a model field has in the service's
 * maps. Read by reflection, so it is kept at run time.
 */
package com.aliyun.tea;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NameInMap {
    String value();
}
