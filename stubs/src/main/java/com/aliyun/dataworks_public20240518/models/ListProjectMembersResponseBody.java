// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListProjectMembersResponseBody {
    private String requestId;
    private ListProjectMembersResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListProjectMembersResponseBodyPagingInfo {
        private Integer pageNumber;
        private Integer pageSize;
        private Integer totalCount;
        private List<ListProjectMembersResponseBodyPagingInfoProjectMembers> projectMembers;
    }

    @Data
    public static class ListProjectMembersResponseBodyPagingInfoProjectMembers {
        private Long projectId;
        private String userId;
        private String userName;
    }
}
