/*
 * Stand-in for the transformer's copy of the source scheduler's shell task parameters, read from the task's JSON form
 * {"rawScript": "...", "localParams": [{"prop": "x", "value": "1"}], "resourceList": [{"resourceName": "a.sh"}]}.
 * Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.shell;

import java.util.List;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;
import lombok.Data;

@Data
public class ShellParameters {

    private String rawScript;

    private List<LocalParam> localParams;

    private List<ResourceInfo> resourceList;

    public List<ResourceInfo> getResourceFilesList() {
        return resourceList;
    }

    @Data
    public static class LocalParam {

        private String prop;

        private String value;
    }
}
