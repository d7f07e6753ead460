package com.aliyun.migration.api.constant.report;

import com.alibaba.fastjson2.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A conversion_mapping row: which source object became which target object, with its status code and detail.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InstanceMappingSheetProperties {

    private String tenant_id;
    private String instance_id;
    private MappingType mapping_type;
    private String source_id;
    private String target_id;
    private Integer status;
    private Integer inner_success_count;
    private String detail;

    /**
     * The row as a snapshot record (the mapping type by name), with creation times.
     */
    public JSONObject getValuesForSR() {
        return AbstractSheetProperties.getBeanValuesForSR(this);
    }

    public enum MappingType {
        PROJECT,
        WORKFLOW,
        NODE,
        UDF,
        RESOURCE
    }

    @Getter
    @AllArgsConstructor
    public enum Status {
        SUCCESS(1),
        FAILED(2);

        private final Integer code;
    }
}
