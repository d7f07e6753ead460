package com.aliyun.migration.teleport.common.element.meta;

import java.util.Arrays;
import java.util.Map;

import lombok.Data;

/**
 * A scheduler data source a task reads from or writes to: its type, version, connection properties and how it is
 * operated.
 */
@Data
public class Datasource {

    private String name;

    private Type type;

    private String version;

    private Map<String, String> properties;

    private OperaterType operaterType;

    /**
     * The schedulers a data source can be.
     */
    public enum Type {
        DataWorks,
        DolphinScheduler,
        Airflow,
        Adf
    }

    /**
     * How the data source is operated.
     */
    public enum OperaterType {
        AUTO,
        MANUAL;

        /**
         * The type with this name in any letter case; AUTO for an unknown name.
         */
        public static OperaterType of(String name) {
            return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(name)).findFirst().orElse(AUTO);
        }
    }
}
