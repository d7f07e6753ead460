/*
 * Reads one workflow of a flow-spec document and turns a list of them into package Workflow
 * objects. getWorkflowList makes two passes. The first maps every output's data to the node
 * producing it, across all given specs. The second builds the workflows and nodes and resolves
 * each node input through that map to a NODE relation, so relations can cross workflows. The
 * nodesOf and outputsOf helpers turn missing lists into empty ones.
 */
package com.aliyun.migration.spec.domain.dataworks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;
import com.aliyun.migration.spec.domain.dataworks.common.dependency.NodeDependencySpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.OutputBatchSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One workflow of a flow-spec document (an entry of "spec.workflows"), with its nodes.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CycleWorkflowSingleSpec extends SpecObject {

    private String id;

    private String name;

    private ScriptSpec script;

    /**
     * The schedule, e.g. {"type": "Scheduler", "cron": "0 0 2 * * ?"}.
     */
    private Map<String, Object> trigger;

    private OutputBatchSpec outputs;

    private List<NodeSingleSpec> nodes;

    private List<NodeDependencySpec> dependencies;

    public static CycleWorkflowSingleSpec getCycleWorkflowSingleSpec(String json) {
        return JSON.parseObject(json, CycleWorkflowSingleSpec.class);
    }

    /**
     * The workflows of these specs as package workflows: ids, names, the trigger's cron, nodes with their type
     * (the script's runtime command) and script content, and a NODE relation from the node owning each output a
     * node has among its inputs, in any of the specs. Each workflow and node keeps its flow-spec document, a
     * workflow one or a node one, as text under the custom property "spec".
     */
    public static List<Workflow> getWorkflowList(List<CycleWorkflowSingleSpec> specs) {
        // Built before any workflow so that an input can find its owner in a later spec; if two
        // nodes declare the same data, the later one in iteration order wins.
        Map<String, String> outputOwners = new HashMap<>();
        specs.forEach(spec -> nodesOf(spec).forEach(node -> outputsOf(node.getOutputs())
            .forEach(output -> outputOwners.put(output.getData(), node.getId()))));
        List<Workflow> workflows = new ArrayList<>();
        for (CycleWorkflowSingleSpec spec : specs) {
            Workflow workflow = new Workflow();
            workflow.setWorkflowId(spec.getId());
            workflow.setWorkflowName(spec.getName());
            // Only the cron is taken from the trigger; its type and other keys stay only in the
            // saved document, and with no cron setTriggers is not called.
            if (spec.getTrigger() != null && spec.getTrigger().get("cron") != null) {
                WorkflowTrigger trigger = new WorkflowTrigger();
                trigger.setCron(String.valueOf(spec.getTrigger().get("cron")));
                workflow.setTriggers(new ArrayList<>(List.of(trigger)));
            }
            // Each document wraps just this one spec and has no version key; the ElementKind is
            // written as its kind text, such as "CycleWorkflow".
            JSONObject document = JSONObject.of("kind", ElementKind.CYCLE_WORKFLOW, "spec",
                JSONObject.of("workflows", JSONArray.of(spec)));
            workflow.setCustomProperties(new HashMap<>(Map.of("spec", document.toJSONString())));
            // Fresh lists are set here, before the node loop adds to them.
            workflow.setWorkflowNodes(new ArrayList<>());
            workflow.setNodeRelations(new ArrayList<>());
            for (NodeSingleSpec node : nodesOf(spec)) {
                WorkflowNode workflowNode = new WorkflowNode();
                workflowNode.setNodeId(node.getId());
                workflowNode.setNodeName(node.getName());
                workflowNode.setWorkflowId(spec.getId());
                workflowNode.setWorkflowName(spec.getName());
                if (node.getScript() != null) {
                    workflowNode.setScript(node.getScript().getContent());
                    // A script without a runtime leaves the node type null; a node without a
                    // script gets neither script nor type.
                    workflowNode.setNodeType(node.getScript().getRuntime() == null ? null
                        : (String) node.getScript().getRuntime().get("command"));
                }
                JSONObject nodeDocument = JSONObject.of("kind", ElementKind.NODE, "spec",
                    JSONObject.of("nodes", JSONArray.of(node)));
                workflowNode.setCustomProperties(new HashMap<>(Map.of("spec", nodeDocument.toJSONString())));
                workflow.getWorkflowNodes().add(workflowNode);
                // Inputs whose data no node outputs are dropped. Example: if node A outputs
                // "a_out" and node B lists "a_out" as an input, B gets the relation A to B; a
                // repeated input gives a repeated relation.
                outputsOf(node.getInputs()).stream().map(input -> outputOwners.get(input.getData()))
                    .filter(upstream -> upstream != null)
                    .forEach(upstream -> workflow.getNodeRelations()
                        .add(new RelationPackage(upstream, node.getId(), RelationPackage.ReType.NODE)));
            }
            workflows.add(workflow);
        }
        return workflows;
    }

    /**
     * Returns a new empty list when nodes is null, so callers iterate without checks; adding to
     * that list does not change the spec.
     */
    private static List<NodeSingleSpec> nodesOf(CycleWorkflowSingleSpec spec) {
        return Optional.ofNullable(spec.getNodes()).orElseGet(ArrayList::new);
    }

    /**
     * Guards both a missing batch and a batch without nodeOutputs; used for outputs and inputs
     * alike.
     */
    private static List<NodeOutputSpec> outputsOf(OutputBatchSpec batch) {
        return batch == null || batch.getNodeOutputs() == null ? new ArrayList<>() : batch.getNodeOutputs();
    }
}
