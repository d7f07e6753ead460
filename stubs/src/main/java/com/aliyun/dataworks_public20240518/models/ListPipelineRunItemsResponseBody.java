// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListPipelineRunItemsResponseBody {
    private String requestId;
    private ListPipelineRunItemsResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListPipelineRunItemsResponseBodyPagingInfo {
        private Integer pageNumber;
        private Integer pageSize;
        private Integer totalCount;
        private List<ListPipelineRunItemsResponseBodyPagingInfoPipelineRunItems> pipelineRunItems;
    }

    @Data
    public static class ListPipelineRunItemsResponseBodyPagingInfoPipelineRunItems {
        private Long id;
        private String name;
        private String type;
        private String status;
        private Long createTime;
        private Long version;
    }
}
