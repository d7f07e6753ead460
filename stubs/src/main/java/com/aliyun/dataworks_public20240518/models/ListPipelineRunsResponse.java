// Stand-in for a response model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.Map;

import lombok.Data;

@Data
public class ListPipelineRunsResponse {
    private Map<String, String> headers;
    private Integer statusCode;
    private ListPipelineRunsResponseBody body;
}
