/*
 * Converts one shell-like workflow node into a target node whose script starts with a
 * resource-reference header. convert deep-copies the first input node, sets the configured node
 * type, and then builds the script in one of two ways. A JSON script is parsed as ShellParameters,
 * and its local params are merged into the copy's param map. A plain script instead gets its param
 * map written as name=value lines before the body. Both paths can substitute parameters first, and
 * an EMR_SHELL target is finally rewritten by the inherited wfToEmrCode before supplyBaseMsg fills
 * shared fields.
 */
package com.aliyun.migration.workflow.migration.common.convert.shell2n;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.shell.ShellParameters;
import com.aliyun.dataworks.migrationx.domain.dataworks.utils.DataStudioCodeUtils;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.utils.ScriptArgsReplace;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.common.base.Joiner;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultShellConverter extends AbstractShellConverter {

    private static final Logger log = LoggerFactory.getLogger(DefaultShellConverter.class);

    public DefaultShellConverter(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        // Only the first node of the list is converted; any others are ignored.
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        // If the copy fails, the untouched source node is returned alone, so the caller still gets
        // one node.
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("convert tgt node error, result is null");
            tgtNodes.add(workflowNode);
            return tgtNodes;
        }
        String nodeType = super.getNodeType(workflowNode);
        tgtworkflowNode.setNodeType(nodeType);
        if (BwmJsonUtil.isJsonString(workflowNode.getScript())) {
            //脚本为序列化的ShellParameters的情况
            ShellParameters parameter = GsonUtils.fromJsonString(workflowNode.getScript(),
                TypeToken.get(ShellParameters.class).getType());
            // Resource names are deduplicated, so two files named a.sh produce one reference.
            List<String> resources = ListUtils.emptyIfNull(parameter.getResourceFilesList()).stream()
                    .map(ResourceInfo::getResourceName).distinct().collect(Collectors.toList());
            List<String> codeLines = new ArrayList<>();
            codeLines.add(
                DataStudioCodeUtils.addResourceReference(CodeProgramType.valueOf(nodeType), "",
                        resources)
            );
            // The copy's param map is created if absent so the local params below can be added;
            // they overwrite entries with the same name.
            if (tgtworkflowNode.getParamMap() == null) {
                tgtworkflowNode.setParamMap(new HashMap<>());
            }
            ListUtils.emptyIfNull(parameter.getLocalParams()).forEach(x -> {
                String prop = x.getProp();
                String value = x.getValue();
                tgtworkflowNode.getParamMap().put(prop, value);
            });
            // Replacement uses the merged map plus the workflow's custom properties.
            if (isShellScriptParamReplaceEnabled(workflowNode)) {
                parameter.setRawScript(ScriptArgsReplace.replace(parameter.getRawScript(), tgtworkflowNode.getParamMap(),
                    workflow.getCustomProperties(), null));
            }
            // The script becomes the header line, a newline, then the raw script.
            codeLines.add(parameter.getRawScript());
            tgtworkflowNode.setScript(
                Joiner.on("\n").join(codeLines)
            );
        } else {

            // In this branch replacement rewrites the script of the input node itself, not the
            // copy; the copy's script is overwritten below from it.
            if (isShellScriptParamReplaceEnabled(workflowNode)) {
                workflowNode.setScript(ScriptArgsReplace.replace(workflowNode.getScript(),
                    workflowNode.getParamMap(), workflow.getCustomProperties(), null));
            }

            List<String> codeLines = new ArrayList<>();
            List<String> resources = new ArrayList<>();
            if (workflowNode.getFiles() != null) {
                workflowNode.getFiles().forEach(file -> {
                    // Files with blank names contribute no reference.
                    if (StringUtils.isNotBlank(file.getName())) {
                        resources.add(file.getName());
                    }
                });
            }
            codeLines.add(
                DataStudioCodeUtils.addResourceReference(CodeProgramType.valueOf(nodeType), "", resources));
            if (workflowNode.getParamMap() != null) {
                // Each param becomes a name=value line between the header and the body; for {a=1}
                // and script echo $a the lines are header, a=1, echo $a.
                workflowNode.getParamMap().forEach((k, v) -> codeLines.add(k + "=" + v));
            }
            codeLines.add(workflowNode.getScript());
            tgtworkflowNode.setScript(
                Joiner.on("\n").join(codeLines));
        }
        if (StringUtils.equalsIgnoreCase(CodeProgramType.EMR_SHELL.name(), tgtworkflowNode.getNodeType())) {
            tgtworkflowNode.setScript(wfToEmrCode(tgtworkflowNode));
        }
        supplyBaseMsg(tgtworkflowNode);
        tgtNodes.add(tgtworkflowNode);
        return tgtNodes;
    }
}
