/*
 * Checks that DwSpec2WorkflowConvert turns a source-format package into a WorkflowProjectPackage.
 * The source package holds a project with datasources and workflows of shell nodes, resources and
 * functions. The node and workflow helpers build fixtures whose ids, scripts and upstream links
 * derive from the node name, so the single test can predict every converted field. It then
 * compares the project name, datasource id, workflow order, parameter maps, rerun mode, cron, node
 * relations, files and functions.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DataWorksPackage;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Datasource;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DwFunction;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DwNode;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DwProject;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DwResource;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Node;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.NodeInput;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.RerunMode;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DwSpec2WorkflowConvertTest {

    /**
     * Builds a shell node whose uuid is the name plus "-uuid" and whose script is "echo " plus the
     * name. For node("b", "a") the one input's data is "proj.a", which the conversion is expected
     * to resolve into a relation from a-uuid to b-uuid.
     */
    static DwNode node(String name, String... upstreamNames) {
        DwNode node = new DwNode();
        node.setName(name);
        node.setDmObjectUuid(name + "-uuid");
        node.setType("DIDE_SHELL");
        node.setCode("echo " + name);
        node.setParameter("{\"day\":\"1\"}");
        node.setRerunMode(RerunMode.FAILURE_ALLOWED);
        node.setCronExpress("00 00 02 * * ?");
        // With no upstream names the inputs stay unset, so root nodes carry no input list at all
        // rather than an empty one.
        if (upstreamNames.length > 0) {
            node.setInputs(Arrays.stream(upstreamNames).map(upstream -> {
                NodeInput input = new NodeInput();
                input.setData("proj." + upstream);
                return input;
            }).toList());
        }
        return node;
    }

    /**
     * Wraps the given nodes in a source workflow; List.of gives an unmodifiable list and rejects a
     * null node.
     */
    static com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Workflow workflow(String name, Node... nodes) {
        com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Workflow workflow =
            new com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Workflow();
        workflow.setName(name);
        workflow.setNodes(List.of(nodes));
        return workflow;
    }

    @Test
    void transformerPackageBecomesWorkflowPackage() {
        DwResource resource = new DwResource();
        resource.setName("run.sh");
        resource.setLocalPath("resources/run.sh");
        resource.setDmObjectUuid("r-uuid");
        DwFunction function = new DwFunction();
        function.setName("to_day");
        function.setDmObjectUuid("f-uuid");
        function.setFunctionType("DATE");
        function.setClazz("udf.ToDay");
        var first = workflow("wf1", node("a"), node("b", "a"));
        first.setParameters("{\"p\":1}");
        first.setResources(List.of(resource));
        first.setFunctions(List.of(function));
        Datasource datasource = new Datasource();
        datasource.setName("mysql_sales");
        datasource.setUniqueKey("ds-1");
        DwProject project = new DwProject();
        project.setName("proj");
        project.setDatasources(List.of(datasource));
        // The project lists wf1 twice. The expected names "wf1, wf2" show that the duplicate name
        // yields one workflow, and that the first wf1's nodes a and b stay at index 0 and 1.
        project.setWorkflows(List.of(first, workflow("wf2", node("c")), workflow("wf1", node("d"))));
        DataWorksPackage dataWorksPackage = new DataWorksPackage();
        dataWorksPackage.setDwProject(project);

        WorkflowProjectPackage result = new DwSpec2WorkflowConvert().convertDwPackage2WorkflowPackage(dataWorksPackage);

        assertEquals("proj", result.getWorkflowProject().getName());
        assertEquals("ds-1", result.getWorkflowProject().getDatasources().get(0).getDatasourceId());
        assertEquals(List.of("wf1", "wf2"), result.getWorkflowList().stream().map(Workflow::getWorkflowName).toList());
        Workflow workflow = result.getWorkflowList().get(0);
        // The workflow parameter JSON {"p":1} holds a number, yet the expected map holds the
        // string "1", so values are expected as strings.
        assertEquals(Map.of("p", "1"), workflow.getParamMap());
        WorkflowNode b = workflow.getWorkflowNodes().get(1);
        assertEquals("b-uuid", b.getNodeId());
        assertEquals("echo b", b.getScript());
        assertEquals(Map.of("day", "1"), b.getParamMap());
        assertEquals(WorkflowNode.RerunMode.FAILURE_ALLOWED, b.getRerunMode());
        assertEquals("00 00 02 * * ?", b.getTrigger().getCron());
        // The input "proj.a" on node b is expected to become one NODE relation from a-uuid to
        // b-uuid, compared through RelationPackage equality.
        assertEquals(List.of(new RelationPackage("a-uuid", "b-uuid", RelationPackage.ReType.NODE)),
            workflow.getNodeRelations());
        assertEquals("resources/run.sh", workflow.getFiles().get(0).getPath());
        assertEquals("r-uuid", workflow.getFiles().get(0).getFileId());
        WorkflowFunctionResource functionResource = workflow.getFunctions().get(0);
        assertEquals(WorkflowFunctionResource.FunctionType.DATE, functionResource.getFunctionType());
        assertEquals("udf.ToDay", functionResource.getClassName());
        // wf2 is expected second in the list and to hold only c-uuid.
        assertEquals(List.of("c-uuid"),
            result.getWorkflowList().get(1).getWorkflowNodes().stream().map(WorkflowNode::getNodeId).toList());
    }
}
