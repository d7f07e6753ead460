// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

/**
 * Lombok setters here return void, unlike the SDK models, whose setters return the model for
 * chaining.
 */
@Data
public class ListWorkflowDefinitionsResponseBody {
    private ListWorkflowDefinitionsResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListWorkflowDefinitionsResponseBodyPagingInfo {
        private List<ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitions> workflowDefinitions;
    }

    @Data
    public static class ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitions {
        private Long id;
        private ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitionsScript script;
    }

    @Data
    public static class ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitionsScript {
        private Long id;
        private String path;
        private ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitionsScriptRuntime runtime;
    }

    @Data
    public static class ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitionsScriptRuntime {
        private String command;
    }
}
