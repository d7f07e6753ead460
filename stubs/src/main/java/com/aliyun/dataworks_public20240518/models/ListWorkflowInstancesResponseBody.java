// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListWorkflowInstancesResponseBody {
    private ListWorkflowInstancesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListWorkflowInstancesResponseBodyPagingInfo {
        private List<ListWorkflowInstancesResponseBodyPagingInfoWorkflowInstances> workflowInstances;
    }

    @Data
    public static class ListWorkflowInstancesResponseBodyPagingInfoWorkflowInstances {
        private Long id;
    }
}
