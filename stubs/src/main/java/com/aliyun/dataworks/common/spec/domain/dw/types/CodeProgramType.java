/*
 * Stand-in for the target service's node-type enum: each node type with its name, a numeric code and the extension
 * of its script file. Written from what the library calls; the codes are this stand-in's own.
 */
package com.aliyun.dataworks.common.spec.domain.dw.types;

import java.util.Arrays;

public enum CodeProgramType {
    VIRTUAL(1, ".vi"),
    SHELL(2, ".sh"),
    DIDE_SHELL(3, ".sh"),
    CDH_SHELL(4, ".sh"),
    ODPS_SQL(5, ".sql"),
    COMPONENT_SQL(6, ".sql"),
    PYODPS(7, ".py"),
    PYODPS3(8, ".py"),
    DI(9, ".json"),
    EMR_HIVE(10, ".sql"),
    EMR_IMPALA(11, ".sql"),
    EMR_SPARK_SQL(12, ".sql"),
    EMR_PRESTO(13, ".sql"),
    EMR_KYUUBI(14, ".sql"),
    EMR_SHELL(15, ".sh"),
    EMR_SPARK_SHELL(16, ".sh"),
    EMR_SPARK(17, ".json"),
    EMR_MR(18, ".json");

    private final int code;

    private final String extension;

    CodeProgramType(int code, String extension) {
        this.code = code;
        this.extension = extension;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name();
    }

    public String getExtension() {
        return extension;
    }

    /**
     * The type of this name in any letter case, or null.
     */
    public static CodeProgramType getNodeTypeByName(String name) {
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * The type of this code, or null.
     */
    public static CodeProgramType getNodeTypeByCode(int code) {
        return Arrays.stream(values()).filter(type -> type.code == code).findFirst().orElse(null);
    }
}
