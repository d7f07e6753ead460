// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import lombok.Data;

@Data
public class GetWorkflowInstanceResponseBody {
    private GetWorkflowInstanceResponseBodyWorkflowInstance workflowInstance;

    @Data
    public static class GetWorkflowInstanceResponseBodyWorkflowInstance {
        private Long projectId;
        private Long bizDate;
    }
}
