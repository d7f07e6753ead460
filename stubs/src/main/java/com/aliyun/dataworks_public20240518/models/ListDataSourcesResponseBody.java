// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListDataSourcesResponseBody {
    private String requestId;
    private ListDataSourcesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListDataSourcesResponseBodyPagingInfo {
        private Integer pageNumber;
        private Integer pageSize;
        private Integer totalCount;
        private List<ListDataSourcesResponseBodyPagingInfoDataSources> dataSources;
    }

    @Data
    public static class ListDataSourcesResponseBodyPagingInfoDataSources {
        private Long id;
        private Long projectId;
        private String name;
        private String type;
        private String description;
        private String connectionPropertiesMode;
        private String connectionProperties;
    }
}
