/*
 * Converts a file resource by returning the result of BwmJsonUtil.deepCopy with the
 * WorkflowFileResource class instead of the instance passed in; no field is changed here.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

public class FileResourceConvert extends AbstractConvert<WorkflowFileResource> {
    public FileResourceConvert(TaskContext taskContext) {
        super(taskContext);
    }

    @Override
    public WorkflowFileResource convert(WorkflowFileResource workflowFileResource) {
        return BwmJsonUtil.deepCopy(workflowFileResource,WorkflowFileResource.class);
    }

}
