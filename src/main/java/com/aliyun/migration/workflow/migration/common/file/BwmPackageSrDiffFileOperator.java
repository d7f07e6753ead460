/*
 * Gathers the diff rows of every package stage into one JSON array and writes it to the
 * "package_diff" snapshot path taken from the configuration. Each row is stamped with creation and
 * modification times, with the tenant, task and instance ids from the configuration meta, with a
 * pair of meta package ids chosen by its stage, and with the stage's numeric code. Rows follow the
 * map's key order and are grouped by stage, so the order inside the file depends on the map type
 * the caller passes.
 */
package com.aliyun.migration.workflow.migration.common.file;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.report.AbstractSheetProperties;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写入diff sr文件
 */
public class BwmPackageSrDiffFileOperator {

    private static final Logger log = LoggerFactory.getLogger(BwmPackageSrDiffFileOperator.class);

    private static Charset charset = Charset.forName("UTF-8");

    public static void writeMigrationSrDiffFile(WorkflowProjectPackage workflowProjectPackage, Map<PackageStage, JSONArray> diffElementMap, BwmSaasConfiguration bwmSaasConfiguration) {
        // A null map or a map with no keys writes nothing, so any file already at the path stays
        // as it was.
        if (diffElementMap == null || CollectionUtils.isEmpty(diffElementMap.keySet())) {
            log.warn("未获取到DiffElement列表，跳过存储");
            return;
        }
        JSONArray result = new JSONArray();
        String srFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath("package_diff");
        for (PackageStage packageStage : diffElementMap.keySet()) {
            JSONArray diffElementList = diffElementMap.get(packageStage);
            // A stage with a null or empty list adds no rows; if every stage is empty, the file is
            // still written and holds only an empty array "[]".
            if (CollectionUtils.isEmpty(diffElementList)) {
                continue;
            }
            for (int i = 0; i < diffElementList.size(); i++) {
                JSONObject jsonObject = diffElementList.getJSONObject(i);
                jsonObject.put("gmt_create", AbstractSheetProperties.getCurrentTime());
                jsonObject.put("gmt_modified", AbstractSheetProperties.getCurrentTime());
                jsonObject.put("tenant_id", bwmSaasConfiguration.getMeta().getTenantUuid());
                jsonObject.put("migration_task_id", bwmSaasConfiguration.getMeta().getTaskUuid());
                jsonObject.put("merge_instance_id", bwmSaasConfiguration.getMeta().getInstanceUuid());
                // Each stage pairs an old and a new package id from the input meta version:
                // converter outputs for AFTER_CONVERT and reader outputs for SOURCE. TARGET pairs
                // the old writer output with the new DataWorks reader output. The default branch
                // leaves both ids off the row.
                switch (packageStage) {
                    case AFTER_CONVERT:
                        jsonObject.put("old_meta_package_id", bwmSaasConfiguration.getMeta().getInputMetaVersion().getOldConverterOutputPackage());
                        jsonObject.put("novel_meta_package_id", bwmSaasConfiguration.getMeta().getInputMetaVersion().getNewConverterOutputPackage());
                        break;
                    case SOURCE:
                        jsonObject.put("old_meta_package_id", bwmSaasConfiguration.getMeta().getInputMetaVersion().getOldReaderOutputPackage());
                        jsonObject.put("novel_meta_package_id", bwmSaasConfiguration.getMeta().getInputMetaVersion().getNewReaderOutputPackage());

                        break;
                    case TARGET:
                        jsonObject.put("old_meta_package_id", bwmSaasConfiguration.getMeta().getInputMetaVersion().getOldWriterOutputPackage());
                        jsonObject.put("novel_meta_package_id", bwmSaasConfiguration.getMeta().getInputMetaVersion().getNewDataWorksReaderOutputPackage());
                        break;
                    default:
                        break;
                }
                // The stored value is the enum's integer code, not its name, so a TARGET row gets
                // 2.
                jsonObject.put("package_stage", packageStage.getCode());

                result.add(jsonObject);
            }
        }

        // Each call replaces the whole file. Null map values are kept as JSON nulls and null lists
        // are written as empty arrays. An IOException is only logged, so the caller cannot tell
        // that the write failed.
        try {
            FileUtils.writeStringToFile(new File(srFilePath), result.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeMigrationSrDiffFile error", e);
        }
    }

    /**
     * Codes 0, 1 and 2 are what land in each row's package_stage field, so renumbering them
     * changes the written data.
     */
    public enum PackageStage {
        SOURCE(0),
        AFTER_CONVERT(1),
        TARGET(2);

        private Integer code;

        PackageStage(int code) {
            this.code = code;
        }

        public Integer getCode() {
            return code;
        }
    }
}
