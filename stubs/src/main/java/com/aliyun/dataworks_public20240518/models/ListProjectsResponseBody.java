// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListProjectsResponseBody {
    private ListProjectsResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListProjectsResponseBodyPagingInfo {
        private List<ListProjectsResponseBodyPagingInfoProjects> projects;
    }

    @Data
    public static class ListProjectsResponseBodyPagingInfoProjects {
        private String name;
    }
}
