// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListNodesResponseBody {
    private ListNodesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListNodesResponseBodyPagingInfo {
        private List<ListNodesResponseBodyPagingInfoNodes> nodes;
    }

    @Data
    public static class ListNodesResponseBodyPagingInfoNodes {
        private Long id;
        private String name;
        private ListNodesResponseBodyPagingInfoNodesScript script;
    }

    @Data
    public static class ListNodesResponseBodyPagingInfoNodesScript {
        private String path;
    }
}
