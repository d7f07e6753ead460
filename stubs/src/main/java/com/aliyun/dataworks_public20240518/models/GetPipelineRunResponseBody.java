// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class GetPipelineRunResponseBody {
    private GetPipelineRunResponseBodyPipeline pipeline;

    @Data
    public static class GetPipelineRunResponseBodyPipeline {
        private String status;
        private String message;
        private List<GetPipelineRunResponseBodyPipelineStages> stages;
    }

    @Data
    public static class GetPipelineRunResponseBodyPipelineStages {
        private Integer step;
        private String code;
        private String status;
    }
}
