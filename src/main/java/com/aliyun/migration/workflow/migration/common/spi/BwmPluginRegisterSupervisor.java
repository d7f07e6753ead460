/*
 * Contract for registration classes that ServiceLoader finds: RegisterOperator reads keyword for
 * logging and then calls register, and the static register forwards a key and a class name to
 * PluginHandler.
 */
package com.aliyun.migration.workflow.migration.common.spi;

public interface BwmPluginRegisterSupervisor {

    String keyword();

    void register();

    static void register(String key,String pluginName){
        PluginHandler.register(key,pluginName);
    }
}
