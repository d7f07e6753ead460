// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListPipelineRunsResponseBody {
    private String requestId;
    private ListPipelineRunsResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListPipelineRunsResponseBodyPagingInfo {
        private Integer pageNumber;
        private Integer pageSize;
        private Integer totalCount;
        private List<ListPipelineRunsResponseBodyPagingInfoPipelineRuns> pipelineRuns;
    }

    @Data
    public static class ListPipelineRunsResponseBodyPagingInfoPipelineRuns {
        private String id;
        private Long projectId;
        private String type;
        private String status;
        private String message;
        private Long createTime;
        private List<String> objectIds;
        private List<ListPipelineRunsResponseBodyPagingInfoPipelineRunsStages> stages;
    }

    @Data
    public static class ListPipelineRunsResponseBodyPagingInfoPipelineRunsStages {
        private Integer step;
        private String code;
        private String name;
        private String status;
        private String message;
    }
}
