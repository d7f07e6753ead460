package com.aliyun.migration.api.plugin;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One registered plugin: its keyword, kind and class.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PluginEntity {

    private String name;

    private PluginType pluginType;

    private String className;
}
