// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListProjectsResponseBody {
    private String requestId;
    private ListProjectsResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListProjectsResponseBodyPagingInfo {
        private Integer pageNumber;
        private Integer pageSize;
        private Integer totalCount;
        private List<ListProjectsResponseBodyPagingInfoProjects> projects;
    }

    @Data
    public static class ListProjectsResponseBodyPagingInfoProjects {
        private Long id;
        private String name;
        private String displayName;
        private String description;
        private String status;
    }
}
