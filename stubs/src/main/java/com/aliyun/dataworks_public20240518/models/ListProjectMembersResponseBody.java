// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListProjectMembersResponseBody {
    private ListProjectMembersResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListProjectMembersResponseBodyPagingInfo {
        private List<ListProjectMembersResponseBodyPagingInfoProjectMembers> projectMembers;
    }

    @Data
    public static class ListProjectMembersResponseBodyPagingInfoProjectMembers {
        private String userId;
    }
}
