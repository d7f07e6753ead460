package com.aliyun.migration.api.plugin;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The three kinds of plugin the registry holds.
 */
@Getter
@AllArgsConstructor
public enum PluginType {
    READER("reader"),
    WRITER("writer"),
    CONVERTER("converter");

    private final String name;

    /**
     * The type with this name in any letter case, or null.
     */
    public static PluginType getByName(String name) {
        return Arrays.stream(values()).filter(type -> type.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
