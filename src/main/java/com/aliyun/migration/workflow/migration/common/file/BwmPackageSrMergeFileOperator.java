/*
 * Stamps each conflict row with creation and modification times, the tenant and merge-instance
 * ids, and a uuid. It then writes all rows as one JSON array to the "merge_conflict" statistics
 * path taken from the configuration.
 */
package com.aliyun.migration.workflow.migration.common.file;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.migration.api.constant.report.AbstractSheetProperties;
import com.aliyun.migration.api.utils.UuidUtils;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写入conflict sr文件
 */
public class BwmPackageSrMergeFileOperator {

    private static final Logger log = LoggerFactory.getLogger(BwmPackageSrMergeFileOperator.class);

    private static Charset charset = Charset.forName("UTF-8");

    public static void writeMigrationSrConflictFile(JSONArray conflictElement, BwmSaasConfiguration bwmSaasConfiguration) {
        // A null or empty array writes nothing, leaving any existing file at the path untouched.
        if (conflictElement == null || conflictElement.isEmpty()) {
            log.warn("未获取到ConflictElement列表，跳过存储");
            return;
        }
        String srFilePath = bwmSaasConfiguration.getMigrationSrStatisticsFileSavePath("merge_conflict");
        JSONArray result = new JSONArray();
        for (int i = 0; i < conflictElement.size(); i++) {
            JSONObject jsonObject = conflictElement.getJSONObject(i);
            jsonObject.put("gmt_create", AbstractSheetProperties.getCurrentTime());
            jsonObject.put("gmt_modified", AbstractSheetProperties.getCurrentTime());
            jsonObject.put("tenant_id", bwmSaasConfiguration.getMeta().getTenantUuid());
            jsonObject.put("merge_instance_id", bwmSaasConfiguration.getMeta().getInstanceUuid());
            // The uuid is set last and is computed from the row after the time and id fields have
            // been added, so it is derived from the stamped row rather than the raw input.
            jsonObject.put("uuid", UuidUtils.randomUuidByObject(jsonObject));

            result.add(jsonObject);
        }

        // Replaces the whole file, keeping null values and writing null lists as empty arrays; an
        // IOException is logged and swallowed.
        try {
            FileUtils.writeStringToFile(new File(srFilePath), result.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeMigrationSrConflictFile error", e);
        }
    }
}
