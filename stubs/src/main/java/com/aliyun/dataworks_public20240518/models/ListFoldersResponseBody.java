// Stand-in for a response body model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import java.util.List;

import lombok.Data;

@Data
public class ListFoldersResponseBody {
    private ListFoldersResponseBodyData data;

    @Data
    public static class ListFoldersResponseBodyData {
        private List<ListFoldersResponseBodyDataFolders> folders;
    }

    @Data
    public static class ListFoldersResponseBodyDataFolders {
        private String folderId;
        private String folderPath;
    }
}
