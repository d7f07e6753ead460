package com.aliyun.migration.workflow.migration.common.annation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;

/**
 * Enables the annotated component when {@code bwm.deploy-env} is {@code local} or not set.
 */
@Target(value = { ElementType.TYPE, ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
@Documented
@ConditionalOnProperty(value = "bwm.deploy-env", havingValue = "local", matchIfMissing = true)
@Primary
public @interface LocalDeployEnableCondition {

}
