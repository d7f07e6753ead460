// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import lombok.Data;

@Data
public class GetWorkflowDefinitionResponseBody {
    private String requestId;
    private GetWorkflowDefinitionResponseBodyWorkflowDefinition workflowDefinition;

    @Data
    public static class GetWorkflowDefinitionResponseBodyWorkflowDefinition {
        private Long id;
        private String name;
        private String spec;
    }
}
