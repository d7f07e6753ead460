/*
 * Meta-annotation that registers the annotated type or bean method only when the property
 * bwm.meta.enable equals "true" or is absent, and marks it @Primary so it is preferred over other
 * beans of the same type.
 */
package com.aliyun.migration.workflow.migration.common.annation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;

@Target(value = { ElementType.TYPE, ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
@Documented
@ConditionalOnProperty(value = "bwm.meta.enable", havingValue = "true", matchIfMissing = true)
@Primary
public @interface MetaEnableCondition {

}
