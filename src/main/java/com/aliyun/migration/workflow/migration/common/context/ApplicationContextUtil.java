package com.aliyun.migration.workflow.migration.common.context;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the Spring context of the host, when there is one, so that static helpers can look up its beans.
 */
public class ApplicationContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * The context's bean of this type, or null when there is no context or no single such bean.
     */
    public static <T> T getBean(Class<T> type) {
        if (applicationContext == null) {
            return null;
        }
        return applicationContext.getBeanProvider(type).getIfUnique();
    }
}
