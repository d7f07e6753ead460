// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

/**
 * Setters here return void; the SDK's setters return the model itself.
 */
@Data
public class ListPipelineRunsResponseBody {
    private ListPipelineRunsResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListPipelineRunsResponseBodyPagingInfo {
        private List<ListPipelineRunsResponseBodyPagingInfoPipelineRuns> pipelineRuns;
    }

    @Data
    public static class ListPipelineRunsResponseBodyPagingInfoPipelineRuns {
        private String id;
        private List<ListPipelineRunsResponseBodyPagingInfoPipelineRunsStages> stages;
    }

    @Data
    public static class ListPipelineRunsResponseBodyPagingInfoPipelineRunsStages {
        private String code;
    }
}
