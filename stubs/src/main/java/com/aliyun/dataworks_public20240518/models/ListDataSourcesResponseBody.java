// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListDataSourcesResponseBody {
    private ListDataSourcesResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListDataSourcesResponseBodyPagingInfo {
        private List<ListDataSourcesResponseBodyPagingInfoDataSources> dataSources;
    }

    @Data
    public static class ListDataSourcesResponseBodyPagingInfoDataSources {
        private Long id;
        private String connectionProperties;
    }
}
