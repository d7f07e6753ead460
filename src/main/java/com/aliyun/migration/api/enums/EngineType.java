package com.aliyun.migration.api.enums;

/**
 * Compute engines a converted node can target, by the name used in the task configuration.
 */
public enum EngineType {
    MAXCOMPUTE("MaxCompute");

    private final String engineName;

    EngineType(String engineName) {
        this.engineName = engineName;
    }

    public String getEngineName() {
        return engineName;
    }
}
