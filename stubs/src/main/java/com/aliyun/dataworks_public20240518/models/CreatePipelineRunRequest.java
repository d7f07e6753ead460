// Stand-in for a request model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class CreatePipelineRunRequest {
    private Long projectId;
    private List<String> objectIds;
    private String type;
}
