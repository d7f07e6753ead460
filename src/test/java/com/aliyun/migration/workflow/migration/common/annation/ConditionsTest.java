/*
 * Checks that the two conditional annotations keep or drop a bean according to properties. Each
 * case builds a fresh Spring context, puts the given map ahead of every other property source,
 * registers one bean per annotation and counts how many of each were defined.
 */
package com.aliyun.migration.workflow.migration.common.annation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Component;

class ConditionsTest {

    @Component
    @LocalDeployEnableCondition
    static class LocalBean { }

    @Component
    @MetaEnableCondition
    static class MetaBean { }

    /**
     * Returns the bean counts as "local,meta", for example "1,0". Adding the map with addFirst
     * lets it override any other source, and refresh must follow register so that the conditions
     * are evaluated.
     */
    private static String beans(Map<String, Object> properties) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
            context.register(LocalBean.class, MetaBean.class);
            context.refresh();
            return context.getBeanNamesForType(LocalBean.class).length + "," + context.getBeanNamesForType(MetaBean.class).length;
        }
    }

    @Test
    void beansFollowDeployEnvAndMetaSwitch() {
        // With neither property set, both beans are expected to exist.
        assertEquals("1,1", beans(Map.of()));
        assertEquals("1,1", beans(Map.of("bwm.deploy-env", "local", "bwm.meta.enable", "true")));
        // A non-local deploy env together with a false meta switch drops both beans.
        assertEquals("0,0", beans(Map.of("bwm.deploy-env", "cloud", "bwm.meta.enable", "false")));
    }
}
