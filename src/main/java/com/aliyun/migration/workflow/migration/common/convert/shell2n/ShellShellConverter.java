/*
 * Converts one shell workflow node into a target shell node whose script is a resource-reference
 * header followed by the body. convert deep-copies the first input node and sets the configured
 * node type. A JSON script is parsed as ShellParameters: its resource files become the header and
 * its local params are merged into the copy's param map. A plain script takes its references from
 * the node's named files instead. Either path can substitute parameters before building the
 * script, empty bodies are left out, and EMR_SHELL targets are then rewritten by the inherited
 * wfToEmrCode before supplyBaseMsg.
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

public class ShellShellConverter extends AbstractShellConverter {

    private static final Logger log = LoggerFactory.getLogger(ShellShellConverter.class);

    public ShellShellConverter(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        // Only the first node is converted; the rest of the list is ignored.
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        // When the deep copy yields null, the source node is returned unchanged as the only
        // result.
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
            // Names are deduplicated, so repeated resource entries give one reference.
            List<String> resources = ListUtils.emptyIfNull(parameter.getResourceFilesList()).stream()
                    .map(ResourceInfo::getResourceName).distinct().collect(Collectors.toList());
            List<String> codeLines = new ArrayList<>();
            codeLines.add(
                    DataStudioCodeUtils.addResourceReference(CodeProgramType.valueOf(nodeType), "", resources)
            );
            // The map is created when missing so local params can be stored; a local param
            // overwrites a copied entry with the same name.
            if (tgtworkflowNode.getParamMap() == null) {
                tgtworkflowNode.setParamMap(new HashMap<>());
            }
            ListUtils.emptyIfNull(parameter.getLocalParams()).forEach(x -> {
                String prop = x.getProp();
                String value = x.getValue();
                tgtworkflowNode.getParamMap().put(prop, value);
            });
            // Replacement runs only when the node's config enables it, using the merged param map
            // and the workflow's custom properties.
            if (isShellScriptParamReplaceEnabled(workflowNode)) {
                parameter.setRawScript(ScriptArgsReplace.replace(parameter.getRawScript(), tgtworkflowNode.getParamMap(),
                        workflow.getCustomProperties(), null));
            }
            // A null or empty raw script adds no line, so the result is the header alone with no
            // trailing newline.
            if (!StringUtils.isEmpty(parameter.getRawScript())) {
                codeLines.add(parameter.getRawScript());
            }
            if (codeLines.isEmpty()) {
                tgtworkflowNode.setScript("");
            } else {
                tgtworkflowNode.setScript(
                    Joiner.on("\n").join(codeLines)
                );
            }

        } else {

            // Here replacement rewrites the input node's script, not the copy; the copy's script
            // is then overwritten from it below.
            if (isShellScriptParamReplaceEnabled(workflowNode)) {
                workflowNode.setScript(ScriptArgsReplace.replace(workflowNode.getScript(),
                        workflowNode.getParamMap(), workflow.getCustomProperties(), null));
            }

            List<String> codeLines = new ArrayList<>();
            List<String> resources = new ArrayList<>();
            if (workflowNode.getFiles() != null) {
                // Files with blank names are skipped, so only named files appear in the header.
                workflowNode.getFiles().forEach(file -> {
                    if (StringUtils.isNotBlank(file.getName())) {
                        resources.add(file.getName());
                    }
                });
            }
            codeLines.add(
                    DataStudioCodeUtils.addResourceReference(CodeProgramType.valueOf(nodeType), "", resources));
            // Unlike DefaultShellConverter, param entries are not written as name=value lines, and
            // a script of only whitespace is dropped; for a script of two spaces the output is the
            // header line alone.
            if (StringUtils.isNotBlank(workflowNode.getScript())) {
                codeLines.add(workflowNode.getScript());
            }
            if (codeLines.isEmpty()) {
                tgtworkflowNode.setScript("");
            } else {
                tgtworkflowNode.setScript(
                    Joiner.on("\n").join(codeLines));
            }
        }
        if (StringUtils.equalsIgnoreCase(CodeProgramType.EMR_SHELL.name(), tgtworkflowNode.getNodeType())) {
            tgtworkflowNode.setScript(wfToEmrCode(tgtworkflowNode));
        }
        supplyBaseMsg(tgtworkflowNode);
        tgtNodes.add(tgtworkflowNode);
        return tgtNodes;
    }
}
