/*
 * Converts a shell node that runs a sqoop command into a data integration (DI) node. The deep copy
 * of the first input node always gets type DI, but its script is replaced only when
 * isShellSqoopScriptConvertEnabled holds; otherwise the copy keeps the original shell text under
 * the DI type. When converting, the command is taken from the raw script of a JSON ShellParameters
 * blob or from the plain script. Arguments may be replaced first, and the command then goes to
 * SqoopCommand, whose DI JSON becomes the new script.
 */
package com.aliyun.migration.workflow.migration.common.convert.shell2n;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.shell.ShellParameters;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.CodeModeType;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.shell2n.component.SqoopCommand;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellSqoopConverter extends AbstractShellConverter {
    private static final Logger log = LoggerFactory.getLogger(ShellSqoopConverter.class);

    public ShellSqoopConverter(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Null or empty input returns an empty list; only the first node of a non-empty list is
        // converted.
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("convert tgt node error, result is null");
            // On a failed copy the source node is returned as-is, not retyped to DI.
            tgtNodes.add(workflowNode);
            return tgtNodes;
        }
        tgtworkflowNode.setNodeType(CodeProgramType.DI.name());
        if (super.isShellSqoopScriptConvertEnabled(workflowNode)) {
            if (BwmJsonUtil.isJsonString(workflowNode.getScript())) {
                ShellParameters parameter = GsonUtils.fromJsonString(workflowNode.getScript(),
                        TypeToken.get(ShellParameters.class).getType());
                if (tgtworkflowNode.getParamMap() == null) {
                    tgtworkflowNode.setParamMap(new HashMap<>());
                }
                // Local params overwrite paramMap entries with the same prop, and the last
                // duplicate prop wins.
                ListUtils.emptyIfNull(parameter.getLocalParams()).forEach(x -> {
                    String prop = x.getProp();
                    String value = x.getValue();
                    tgtworkflowNode.getParamMap().put(prop, value);
                });

                // Replacement runs after the merge so local params are visible to it.
                if (super.isShellScriptParamReplaceEnabled(workflowNode)) {
                    parameter.setRawScript(
                            ScriptArgsReplace.replace(parameter.getRawScript(), tgtworkflowNode.getParamMap(), workflow.getCustomProperties(), null));
                }

                DIJsonProcessor diProcessor = new SqoopCommand(parameter.getRawScript()).convertCmdToDiJson();
                // Marks the generated DI config as code mode through extend.mode, the same on both
                // branches.
                diProcessor.set("extend.mode", CodeModeType.CODE.getValue());
                tgtworkflowNode.setScript(diProcessor.toJSON());
            } else {
                if (super.isShellScriptParamReplaceEnabled(workflowNode)) {
                    // The replaced text is written back onto the source node, so the caller's
                    // input node also ends up carrying the substituted script.
                    workflowNode.setScript(ScriptArgsReplace.replace(workflowNode.getScript(), workflowNode.getParamMap(),
                            workflow.getCustomProperties(), null));
                }
                // With replacement off, the source script reaches SqoopCommand verbatim.
                DIJsonProcessor diProcessor = new SqoopCommand(workflowNode.getScript()).convertCmdToDiJson();
                diProcessor.set("extend.mode", CodeModeType.CODE.getValue());
                tgtworkflowNode.setScript(diProcessor.toJSON());
            }
        }
        // Reached whether or not script conversion was enabled, so base info is filled in on every
        // non-fallback path.
        supplyBaseMsg(tgtworkflowNode);
        tgtNodes.add(tgtworkflowNode);
        return tgtNodes;
    }
}
