/*
 * Converts a shell workflow node into a target node whose script is plain shell text. convert
 * deep-copies the first input node and takes its type from getNodeType. When the script is a JSON
 * ShellParameters blob, it folds the blob's local params into the copy's paramMap and keeps only
 * the raw script. Argument replacement with node params and workflow custom properties runs only
 * when isShellScriptParamReplaceEnabled allows it, and EMR_SHELL nodes get their script rewritten
 * by wfToEmrCode last.
 */
package com.aliyun.migration.workflow.migration.common.convert.shell2n;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.shell.ShellParameters;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.utils.ScriptArgsReplace;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellSqlConverter extends AbstractShellConverter {
    private static final Logger log = LoggerFactory.getLogger(ShellSqlConverter.class);

    public ShellSqlConverter(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Null and empty input both yield an empty list rather than null.
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        // Only the first node is converted; any further nodes in the list are left out of the
        // result.
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("convert tgt node error, result is null");
            // A failed copy falls back to returning the untouched source node, so its type and
            // script stay unconverted.
            tgtNodes.add(workflowNode);
            return tgtNodes;
        }
        String nodeType = super.getNodeType(workflowNode);
        tgtworkflowNode.setNodeType(nodeType);

        // script为json时按ShellParameters解析，局部参数合并到新节点的paramMap中，只保留raw script
        if (BwmJsonUtil.isJsonString(workflowNode.getScript())) {
            ShellParameters parameter = GsonUtils.fromJsonString(workflowNode.getScript(),
                    TypeToken.get(ShellParameters.class).getType());
            if (tgtworkflowNode.getParamMap() == null) {
                tgtworkflowNode.setParamMap(new HashMap<>());
            }

            // Local params overwrite paramMap entries with the same prop, and a later duplicate
            // prop wins over an earlier one.
            ListUtils.emptyIfNull(parameter.getLocalParams()).forEach(x -> {
                String prop = x.getProp();
                String value = x.getValue();
                tgtworkflowNode.getParamMap().put(prop, value);
            });

            // Replacement runs after the merge so the raw script sees both the inherited params
            // and the local ones.
            if (super.isShellScriptParamReplaceEnabled(workflowNode)) {
                parameter.setRawScript(
                        ScriptArgsReplace.replace(parameter.getRawScript(), tgtworkflowNode.getParamMap(), workflow.getCustomProperties(), null));
            }

            tgtworkflowNode.setScript(parameter.getRawScript());
        } else if (super.isShellScriptParamReplaceEnabled(workflowNode)) {
            tgtworkflowNode.setScript(
                    ScriptArgsReplace.replace(workflowNode.getScript(), workflowNode.getParamMap(), workflow.getCustomProperties(), null));
        }
        // Runs on the type set above and after replacement, so the EMR wrapping sees the final
        // script text.
        if (StringUtils.equalsIgnoreCase(CodeProgramType.EMR_SHELL.name(), tgtworkflowNode.getNodeType())) {
            tgtworkflowNode.setScript(wfToEmrCode(tgtworkflowNode));
        }
        supplyBaseMsg(tgtworkflowNode);
        tgtNodes.add(tgtworkflowNode);
        return tgtNodes;
    }
}
