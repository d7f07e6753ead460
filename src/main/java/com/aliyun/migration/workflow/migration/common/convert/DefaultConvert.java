/*
 * Prepares a workflow project package for writing without changing its contents. It copies the
 * reader datasource's source-file-path property into the writer datasource's properties, then
 * counts every workflow, node, function and file resource of the package into the task's shared
 * StatisticOp. The same package instance that was passed in is returned. Both datasources and
 * their property maps come from the TaskContext held by the base class, so they must be set before
 * convert is called.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DefaultConvert extends AbstractConvert<WorkflowProjectPackage> {

    public DefaultConvert(final TaskContext taskContext) {
        super(taskContext);
    }


    @Override
    public WorkflowProjectPackage convert(final WorkflowProjectPackage t) {
        //迁移源目录保存到作业属性里面
        final Datasource readerDatasource = taskContext.getReaderDatasource();
        final Map<String, String> readerDatasourceProperties = readerDatasource.getProperties();

        // If the reader has no such key, this is null, and that null is what gets put into the
        // writer's map.
        final String readSourceFilePath = readerDatasourceProperties.get("source-file-path");

        final Datasource writerDatasource = taskContext.getWriterDatasource();
        final Map<String, String> writerDatasourceProperties = writerDatasource.getProperties();
        // Writes straight into the writer datasource's own property map, so that map must accept
        // put.
        writerDatasourceProperties.put("source-file-path", readSourceFilePath);

        //数量统计
        collectStatisticOp(t);

        return t;
    }

    /**
     * Records each item once in its total and once as a success under its id, and treats a null
     * list as empty. Example: one workflow with 3 nodes, 1 function and 2 files adds 1 to the
     * workflow total, 3 to the node total, 1 to the function total and 2 to the resource total.
     */
    private void collectStatisticOp(final WorkflowProjectPackage t) {
        final StatisticOp statisticOp = taskContext.getStatisticOp();
        final List<Workflow> workflowList = Optional.ofNullable(t.getWorkflowList()).orElse(new ArrayList<>());
        workflowList.forEach(workflow -> {
            statisticOp.addWorkflowTotal(1);
            statisticOp.addWorkflowSuccess(workflow.getWorkflowId());
            final List<WorkflowNode> workflowNodes = Optional.ofNullable(workflow.getWorkflowNodes()).orElse(new ArrayList<>());
            workflowNodes.forEach(workflowNode -> {
                statisticOp.addWorkflowNodeTotal(1);
                statisticOp.addWorkflowNodeSuccess(workflowNode.getNodeId());
            });
            final List<WorkflowFunctionResource> functionResources = Optional.ofNullable(workflow.getFunctions()).orElse(new ArrayList<>());
            functionResources.forEach(function -> {
                statisticOp.addWorkflowFunTotal(1);
                statisticOp.addWorkflowFunSuccess(function.getFunctionId());
            });
            final List<WorkflowFileResource> files = Optional.ofNullable(workflow.getFiles()).orElse(new ArrayList<>());
            files.forEach(workflowFileResource -> {
                statisticOp.addWorkflowResourceTotal(1);
                statisticOp.addWorkflowResourceSuccess(workflowFileResource.getFileId());
            });
        });
    }
}
