// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListPipelineRunItemsResponseBody {
    private ListPipelineRunItemsResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListPipelineRunItemsResponseBodyPagingInfo {
        private List<ListPipelineRunItemsResponseBodyPagingInfoPipelineRunItems> pipelineRunItems;
    }

    @Data
    public static class ListPipelineRunItemsResponseBodyPagingInfoPipelineRunItems {
        private Long id;
        private String type;
        private String status;
        private Long createTime;
        private Long version;
    }
}
