// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListResourcesResponseBody {
    private String requestId;
    private ListResourcesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListResourcesResponseBodyPagingInfo {
        private Integer pageNumber;
        private Integer pageSize;
        private Integer totalCount;
        private List<ListResourcesResponseBodyPagingInfoResources> resources;
    }

    @Data
    public static class ListResourcesResponseBodyPagingInfoResources {
        private Long id;
        private Long projectId;
        private String name;
        private String type;
        private ListResourcesResponseBodyPagingInfoResourcesScript script;
    }

    @Data
    public static class ListResourcesResponseBodyPagingInfoResourcesScript {
        private String path;
        private ListResourcesResponseBodyPagingInfoResourcesScriptRuntime runtime;
    }

    @Data
    public static class ListResourcesResponseBodyPagingInfoResourcesScriptRuntime {
        private String command;
    }
}
