// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import lombok.Data;

@Data
public class GetResourceResponseBody {
    private String requestId;
    private GetResourceResponseBodyResource resource;

    @Data
    public static class GetResourceResponseBodyResource {
        private Long id;
        private Long projectId;
        private String name;
        private String type;
        private String spec;
    }
}
