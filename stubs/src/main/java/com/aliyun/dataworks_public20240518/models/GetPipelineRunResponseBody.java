// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class GetPipelineRunResponseBody {
    private String requestId;
    private GetPipelineRunResponseBodyPipeline pipeline;

    @Data
    public static class GetPipelineRunResponseBodyPipeline {
        private String id;
        private Long projectId;
        private String type;
        private String status;
        private String message;
        private Long createTime;
        private List<String> objectIds;
        private List<GetPipelineRunResponseBodyPipelineStages> stages;
    }

    @Data
    public static class GetPipelineRunResponseBodyPipelineStages {
        private Integer step;
        private String code;
        private String name;
        private String status;
        private String message;
    }
}
