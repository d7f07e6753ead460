/*
 * Converts a function resource by returning the result of BwmJsonUtil.deepCopy with the
 * WorkflowFunctionResource class instead of the instance passed in; no field is altered here.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

public class FunctionConvert extends AbstractConvert<WorkflowFunctionResource> {
    public FunctionConvert(TaskContext taskContext) {
        super(taskContext);
    }

    @Override
    public WorkflowFunctionResource convert(WorkflowFunctionResource workflowFunctionResource) {
        return BwmJsonUtil.deepCopy(workflowFunctionResource,WorkflowFunctionResource.class);
    }


}
