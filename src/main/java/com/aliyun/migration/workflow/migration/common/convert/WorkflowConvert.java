/*
 * Converts a workflow by returning the result of BwmJsonUtil.deepCopy with the Workflow class
 * instead of the instance passed in.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

public class WorkflowConvert extends AbstractConvert<Workflow> {
    public WorkflowConvert(TaskContext taskContext) {
        super(taskContext);
    }

    @Override
    public Workflow convert(Workflow workflow) {

        return BwmJsonUtil.deepCopy(workflow, Workflow.class);
    }
}
