// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

/**
 * Setters here return void, unlike the SDK models, whose setters return the model for chaining.
 */
@Data
public class ListNodeDependenciesResponseBody {
    private ListNodeDependenciesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListNodeDependenciesResponseBodyPagingInfo {
        private List<ListNodeDependenciesResponseBodyPagingInfoNodes> nodes;
    }

    @Data
    public static class ListNodeDependenciesResponseBodyPagingInfoNodes {
        private Long id;
        private ListNodeDependenciesResponseBodyPagingInfoNodesOutputs outputs;
    }

    @Data
    public static class ListNodeDependenciesResponseBodyPagingInfoNodesOutputs {
        private List<ListNodeDependenciesResponseBodyPagingInfoNodesOutputsNodeOutputs> nodeOutputs;
    }

    @Data
    public static class ListNodeDependenciesResponseBodyPagingInfoNodesOutputsNodeOutputs {
        private String data;
    }
}
