package com.aliyun.migration.api.enums;

import com.aliyun.migration.teleport.common.element.meta.Datasource;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The migration scenes with an example configuration: the transformer configuration (the "conf" section, with its
 * "settings") and the converter's own "self" section, both classpath resources.
 */
@AllArgsConstructor
public enum BwmSceneType {
    DATAWORKS_TO_DATAWORKS(Datasource.Type.DataWorks, null, Datasource.Type.DataWorks,
        "/conf/sample/scene/transform.json", "/conf/sample/scene/self-package.json"),
    DOLPHINSCHEDULER_1_3_9_TO_DATAWORKS(Datasource.Type.DolphinScheduler, "1.3.9", Datasource.Type.DataWorks,
        "/conf/sample/scene/transform.json", "/conf/sample/scene/self-transformer.json"),
    DOLPHINSCHEDULER_2_0_0_TO_DATAWORKS(Datasource.Type.DolphinScheduler, "2.0.0", Datasource.Type.DataWorks,
        "/conf/sample/scene/transform.json", "/conf/sample/scene/self-transformer.json"),
    DOLPHINSCHEDULER_3_2_0_TO_DATAWORKS(Datasource.Type.DolphinScheduler, "3.2.0", Datasource.Type.DataWorks,
        "/conf/sample/scene/transform.json", "/conf/sample/scene/self-transformer.json"),
    AIRFLOW_TO_DATAWORKS(Datasource.Type.Airflow, null, Datasource.Type.DataWorks,
        "/conf/sample/scene/transform.json", "/conf/sample/scene/self-transformer.json"),
    ADF_TO_DATAWORKS(Datasource.Type.Adf, null, Datasource.Type.DataWorks,
        "/conf/sample/scene/transform.json", "/conf/sample/scene/self-transformer.json");

    private final Datasource.Type sourceType;

    /**
     * The source version the scene needs; null for any version.
     */
    private final String sourceVersion;

    private final Datasource.Type targetType;

    @Getter
    private final String mxConfJsonPath;

    @Getter
    private final String selfConfJsonPath;

    /**
     * The scene of this source and target, types in any letter case; null when none fits. The examples serve every
     * target version and engine (the engine is set in the transformer settings).
     */
    public static BwmSceneType getMigrationSceneType(String sourceType, String sourceVersion, String targetType,
                                                     String targetVersion, String targetEngine) {
        return Arrays.stream(values())
            .filter(scene -> scene.sourceType.name().equalsIgnoreCase(sourceType))
            .filter(scene -> scene.sourceVersion == null || scene.sourceVersion.equals(sourceVersion))
            .filter(scene -> scene.targetType.name().equalsIgnoreCase(targetType))
            .findFirst().orElse(null);
    }
}
