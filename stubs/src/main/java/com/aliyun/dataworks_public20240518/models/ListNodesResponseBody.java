// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListNodesResponseBody {
    private String requestId;
    private ListNodesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListNodesResponseBodyPagingInfo {
        private Integer pageNumber;
        private Integer pageSize;
        private Integer totalCount;
        private List<ListNodesResponseBodyPagingInfoNodes> nodes;
    }

    @Data
    public static class ListNodesResponseBodyPagingInfoNodes {
        private Long id;
        private Long projectId;
        private Long containerId;
        private String name;
        private ListNodesResponseBodyPagingInfoNodesScript script;
    }

    @Data
    public static class ListNodesResponseBodyPagingInfoNodesScript {
        private String path;
        private ListNodesResponseBodyPagingInfoNodesScriptRuntime runtime;
    }

    @Data
    public static class ListNodesResponseBodyPagingInfoNodesScriptRuntime {
        private String command;
    }
}
