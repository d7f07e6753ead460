/*
 * Fallback node converter for task types with no dedicated handling: it retypes the first node to
 * the type configured for unknown nodes, or to the virtual type when none is set.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultNodeConvert extends AbstractNodeConvert {

    public DefaultNodeConvert(TaskContext taskContext) {
        super(taskContext);
    }

    public DefaultNodeConvert(TaskContext taskContext, final Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodeList) {
        // Only the first node is retyped and the list is returned as is; an empty list throws
        // IndexOutOfBoundsException here.
        String nodeType = getNodeType(workflowNodeList.get(0));
        workflowNodeList.get(0).setNodeType(nodeType);

        return workflowNodeList;
    }

    /**
     * 未知任务类型，配置值替换为指定类型，若无，则默认虚节点
     */
    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        // The configured value must be a String for this cast; a blank or absent value falls
        // through to the virtual type.
        if (StringUtils.isNotBlank((String) getNodeConfMap(workflowNode).get("workflow.converter.target.unknownNodeTypeAs"))){
            return (String) getNodeConfMap(workflowNode).get("workflow.converter.target.unknownNodeTypeAs");
        }
        return CodeProgramType.VIRTUAL.getName();

    }
}
