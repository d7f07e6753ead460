/*
 * Parses one fixed JSON configuration and checks the file and OSS paths derived from its meta
 * fields. Migration paths nest tenant, stage, task, chain, instance and version. Discovery paths
 * drop the chain segment and can add a project folder.
 */
package com.aliyun.migration.workflow.migration.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.enums.TaskExecStageType;

import org.junit.jupiter.api.Test;

public class BwmSaasConfigurationTest {

    /**
     * Fixture with one- or two-letter values, so each segment of a derived path can be traced back
     * to its source field; "/out" is the local root and "oss/root" is the OSS root.
     */
    static final String JSON = "{\"stageType\":\"MIGRATION\",\"meta\":{\"tenantUuid\":\"t\",\"taskUuid\":\"k\",\"instanceChainUuid\":\"c\","
            + "\"instanceUuid\":\"i\",\"metaVersion\":\"v\",\"scheduleDatasourceUuid\":7,\"inputMetaVersion\":{\"oldReaderOutputPackage\":\"or\","
            + "\"newReaderOutputPackage\":\"nr\",\"oldConverterOutputPackage\":\"oc\",\"newConverterOutputPackage\":\"nc\","
            + "\"oldWriterOutputPackage\":\"ow\",\"newDataWorksReaderOutputPackage\":\"nd\"}},"
            + "\"local\":{\"outputFileSaveRootPath\":\"/out\"},\"oss\":{\"rootPath\":\"oss/root\"},\"mns\":{\"topicName\":\"cb\"}}";

    /**
     * Only the local root matches "/out"; the OSS root "oss/root" does not contain it, so the OSS
     * paths stay the same.
     */
    public static BwmSaasConfiguration parse(String outputRoot) {
        return JSONObject.parseObject(JSON.replace("/out", outputRoot), BwmSaasConfiguration.class);
    }

    @Test
    void givesMigrationPathsOfEachStage() {
        BwmSaasConfiguration configuration = parse("/out");

        assertEquals(TaskExecStageType.MIGRATION, configuration.getStageType());
        assertEquals(7L, configuration.getMeta().getScheduleDatasourceUuid());
        assertEquals("nc", configuration.getMeta().getInputMetaVersion().getNewConverterOutputPackage());
        // Local layout is
        // root/t(tenant)/migration/k(task)/c(chain)/i(instance)/v(version)/package.zip; the OSS
        // path on the next line uses the same layout under the OSS root.
        assertEquals("/out/t/migration/k/c/i/v/package.zip", configuration.getMigrationPackageZipSavePath());
        assertEquals("oss/root/t/migration/k/c/i/v/package.zip", configuration.getMigrationPackageZipOssPath());
        assertEquals("/out/t/migration/k/c/i/v/logs", configuration.getMigrationLogFileSavePath());
        // Snapshot and statistics paths put "sr/<kind>" right after the tenant and before the
        // stage segment.
        assertEquals("/out/t/sr/workflow_node/migration/k/c/i/v/snapshot.json", configuration.getMigrationSrSnapshotFileSavePath("workflow_node"));
        assertEquals("oss/root/t/sr/task_result/migration/k/c/i/v/snapshot.json", configuration.getMigrationSrStatisticsFileOssPath("task_result"));
        // The instance status file ends at the instance folder and has no version segment.
        assertEquals("oss/root/t/migration/k/c/i/status.json", configuration.getMigrationInstanceStatusFileOssPath());
        // setMetaVersion replaces the parsed version "v"; the test only checks that the new value
        // differs.
        configuration.setMetaVersion();
        assertNotEquals("v", configuration.getMeta().getMetaVersion());
    }

    @Test
    void discoveryPathsLeaveOutTheChainAndAddTheProject() {
        BwmSaasConfiguration configuration = parse("/out");

        // Discovery omits the chain and appends the project, and the zip is prefixed with the
        // project name: "p1" gives v/p1/p1_package.zip.
        assertEquals("/out/t/discovery/k/i/v/p1/p1_package.zip", configuration.getDiscoveryPackageZipSavePath("p1"));
        // A null project gives a plain package.zip directly under the version folder.
        assertEquals("/out/t/discovery/k/i/v/package.zip", configuration.getDiscoveryPackageZipSavePath(null));
        assertEquals("/out/t/discovery/k/i/v/p1/logs", configuration.getDiscoveryLogFileSavePath("p1"));
        assertEquals("/out/t/sr/workflow/discovery/k/i/v/p1/snapshot.json", configuration.getDiscoverySrSnapshotFileSavePath("workflow", "p1"));
        // An empty project name is handled like null, so no project segment is added.
        assertEquals("/out/t/sr/task_result/discovery/k/i/v/snapshot.json", configuration.getDiscoverySrStatisticsFileSavePath("task_result", ""));
        // The batch OSS path plus a project name gives the same layout as the per-project OSS
        // path.
        assertEquals("oss/root/t/discovery/k/i/v/p1/p1_package.zip",
                BwmSaasConfiguration.getDiscoveryPackageZipOssSavePathFromBatchPath(configuration.getDiscoveryPackageZipBatchOssSavePath(), "p1"));
    }
}
