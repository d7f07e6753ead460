package com.aliyun.migration.workflow.migration.common.example;

import com.aliyun.migration.workflow.migration.common.DataworksConverter;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

/**
 * Registers the library's converter under the keyword "default"; listed in META-INF/services, so
 * RegisterOperator.doRegister() finds it on the classpath.
 */
public class ExamplePluginRegisterSupervisor implements BwmPluginRegisterSupervisor {

    public static final String CONVERTER_KEYWORD = "default";

    @Override
    public String keyword() {
        return CONVERTER_KEYWORD;
    }

    @Override
    public void register() {
        BwmPluginRegisterSupervisor.register(CONVERTER_KEYWORD, DataworksConverter.class.getName());
    }
}
