// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListTaskInstancesResponseBody {
    private String requestId;
    private ListTaskInstancesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListTaskInstancesResponseBodyPagingInfo {
        private Integer pageNumber;
        private Integer pageSize;
        private Integer totalCount;
        private List<ListTaskInstancesResponseBodyPagingInfoTaskInstances> taskInstances;
    }

    @Data
    public static class ListTaskInstancesResponseBodyPagingInfoTaskInstances {
        private Long id;
        private Long projectId;
        private Long workflowInstanceId;
        private String taskName;
        private Long bizdate;
        private String status;
    }
}
