// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import lombok.Data;

@Data
public class ImportWorkflowDefinitionResponseBody {
    private String requestId;
    private ImportWorkflowDefinitionResponseBodyAsyncJob asyncJob;

    @Data
    public static class ImportWorkflowDefinitionResponseBodyAsyncJob {
        private String id;
        private String response;
    }
}
