package com.aliyun.migration.api.constant.report;

import com.alibaba.fastjson2.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The task_result row of a run: per kind of object the source and target totals and the success and failure
 * counts (-1 where not known), the overall status code and a detail.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InstanceMappingOverviewSheetProperties {

    private String tenant_id;
    private String instance_id;
    private Integer workflow_src_total;
    private Integer workflow_tgt_total;
    private Integer workflow_success_count;
    private Integer workflow_fail_count;
    private Integer node_src_total;
    private Integer node_tgt_total;
    private Integer node_success_count;
    private Integer node_fail_count;
    private Integer resource_src_total;
    private Integer resource_tgt_total;
    private Integer resource_success_count;
    private Integer resource_fail_count;
    private Integer udf_src_total;
    private Integer udf_tgt_total;
    private Integer udf_success_count;
    private Integer udf_fail_count;
    private Integer datasource_src_total;
    private Integer datasource_tgt_total;
    private Integer datasource_success_count;
    private Integer datasource_fail_count;
    private Integer status;
    private String detail;

    /**
     * The row as a snapshot record, with creation times.
     */
    public JSONObject getValuesForSR() {
        return AbstractSheetProperties.getBeanValuesForSR(this);
    }

    @Getter
    @AllArgsConstructor
    public enum Status {
        SUCCESS(1),
        FAILED(2),
        PARTIAL_SUCCESS(3);

        private final Integer code;
    }
}
