// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListResourceGroupsResponseBody {
    private ListResourceGroupsResponseBodyPagingInfo pagingInfo;

    @Data
    public static class ListResourceGroupsResponseBodyPagingInfo {
        private List<ListResourceGroupsResponseBodyPagingInfoResourceGroupList> resourceGroupList;
    }

    @Data
    public static class ListResourceGroupsResponseBodyPagingInfoResourceGroupList {
        private String id;
    }
}
