// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListResourcesResponseBody {
    private ListResourcesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListResourcesResponseBodyPagingInfo {
        private List<ListResourcesResponseBodyPagingInfoResources> resources;
    }

    @Data
    public static class ListResourcesResponseBodyPagingInfoResources {
        private Long id;
        private ListResourcesResponseBodyPagingInfoResourcesScript script;
    }

    @Data
    public static class ListResourcesResponseBodyPagingInfoResourcesScript {
        private String path;
    }
}
