// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListTaskInstancesResponseBody {
    private ListTaskInstancesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListTaskInstancesResponseBodyPagingInfo {
        private List<ListTaskInstancesResponseBodyPagingInfoTaskInstances> taskInstances;
    }

    @Data
    public static class ListTaskInstancesResponseBodyPagingInfoTaskInstances {
        private Long id;
        private String taskName;
    }
}
