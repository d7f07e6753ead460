/*
 * Carries the outcome of one execution stage (identifiers, stage type, success flag and error
 * text) as a serializable record that Lombok fills with accessors, constructors and a builder. It
 * offers a compact JSON rendering for logging and a business date that falls back to the current
 * time when no message time was set.
 */
package com.aliyun.migration.workflow.migration.common.utils.cloud;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.teleport.common.utils.TimeUtil;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ExecCallbackMessage implements Serializable {
    private String uid;
    private String tenantUuid;
    private String taskUuid;
    private String instanceChainUuid;
    private String instanceUuid;
    private String metaVersion;
    private Long scheduleDatasourceUuid;
    private BwmSaasConfiguration.InputFile inputMetaVersion;
    private String stageType;
    private List<String> projectIds;
    private String msgTime;
    private Boolean isSuccess;
    private String errorMsg;

    /**
     * Builds a JSON string from every field except projectIds, so the project list never appears
     * in this output even when set; null fields are passed to fluentPut as they stand.
     */
    public String simpleMessage() {
        JSONObject jsonObject = new JSONObject().
                fluentPut("uid", uid)
                .fluentPut("tenantUuid", tenantUuid)
                .fluentPut("taskUuid", taskUuid)
                .fluentPut("instanceChainUuid", instanceChainUuid)
                .fluentPut("instanceUuid", instanceUuid)
                .fluentPut("metaVersion", metaVersion)
                .fluentPut("scheduleDatasourceUuid", scheduleDatasourceUuid)
                .fluentPut("inputMetaVersion", inputMetaVersion)
                .fluentPut("stageType", stageType)
                .fluentPut("msgTime", msgTime)
                .fluentPut("isSuccess", isSuccess)
                .fluentPut("errorMsg", errorMsg);
        return jsonObject.toJSONString();
    }

    /**
     * Returns msgTime unchanged when it holds non-whitespace text; otherwise it formats the
     * current local time with TimeUtil, so two calls on a message without msgTime can give
     * different values.
     */
    public String ofBizDate(){
        if(StringUtils.isNotBlank(msgTime)){
            return  msgTime;
        }
        return TimeUtil.formatLocalDateTime(LocalDateTime.now());
    }
}
