// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import lombok.Data;

@Data
public class GetNodeResponseBody {
    private String requestId;
    private GetNodeResponseBodyNode node;

    @Data
    public static class GetNodeResponseBodyNode {
        private Long id;
        private String name;
        private String spec;
    }
}
