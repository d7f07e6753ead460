/*
 * Base for the shell-node converters. It reads per-node settings from the map returned by the
 * inherited getNodeConfMap and supplies defaults when a key is absent, and its own convert passes
 * the node list through unchanged.
 */
package com.aliyun.migration.workflow.migration.common.convert.shell2n;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractShellConverter extends AbstractNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(AbstractShellConverter.class);

    public AbstractShellConverter(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        // Subclasses read this workflow's custom properties when replacing script parameters.
        this.workflow = workflow;
    }

    /**
     * 从当前任务配置中获得目标节点类型，默认为 DIDE_SHELL
     */
    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        // The stored value must be a CodeProgramType name, since the converters pass it to
        // CodeProgramType.valueOf.
        return (String)getNodeConfMap(workflowNode).getOrDefault("workflow.converter.shellNodeType",
            CodeProgramType.DIDE_SHELL.name());
    }

    /**
     * ShellSqoop脚本对Sqoop的节点转化是否开启
     */
    protected Boolean isShellSqoopScriptConvertEnabled(WorkflowNode workflowNode) {
        // Both flags default to false when the key is absent, and a stored value that is not a
        // Boolean fails the cast.
        return (Boolean)getNodeConfMap(workflowNode).getOrDefault("shell.sqoop.script.convert.enabled", Boolean.FALSE);
    }

    /**
     * Shell脚本参数是否进行配置替换
     */
    protected Boolean isShellScriptParamReplaceEnabled(WorkflowNode workflowNode) {
        return (Boolean)getNodeConfMap(workflowNode).getOrDefault("shell.script.param.replace.enabled", Boolean.FALSE);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> nodes) {
        return nodes;
    }

}
