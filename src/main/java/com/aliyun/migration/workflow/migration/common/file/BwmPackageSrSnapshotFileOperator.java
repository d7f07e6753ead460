/*
 * Writes the statistics snapshot of one workflow project package, with one entry point for the
 * discovery stage and one for the migration stage, each handling the sheets in the same fixed
 * order. For each sheet, a properties object from the report constants is first stamped with the
 * tenant uuid, meta version and schedule datasource uuid from the configuration's meta. It is then
 * filled once per entity, and its row values are appended to a JSON array. The finished array is
 * serialized and written to a path the configuration derives from the lowercased entity name;
 * discovery paths also take the project id, migration paths do not. A failed write is logged and
 * the following sheets are still written, so callers never receive an IOException from either
 * method.
 */
package com.aliyun.migration.workflow.migration.common.file;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.report.StatisticsReportConstant;
import com.aliyun.migration.api.constant.report.WorkflowDatasourceSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowFunctionSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowNodeSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowProjectSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowRelationSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowResourceSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowTriggerSheetProperties;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.springframework.util.CollectionUtils;

/**
 * This writes the statistics snapshot of one workflow project package as eight JSON array files,
 * one per entity sheet: project, workflow, node, relation, datasource, function resource, file
 * resource and trigger (the project and workflow sheets form step 1). Each file is a JSON array
 * with one element per row.
 */
@Slf4j
public class BwmPackageSrSnapshotFileOperator {

    /**
     * UTF-8 encoding handed to every FileUtils write in both methods, so all snapshot files share
     * one encoding.
     */
    private static Charset charset = Charset.forName("UTF-8");

    /**
     * Builds and writes the discovery-stage files. The package, the configuration and the
     * configuration's meta must be non-null: their getters are called without checks, and only
     * IOException is caught. So a NullPointerException here stops the method before any later
     * sheet is written.
     */
    public static void writeDiscoverySrSnapshotFile(WorkflowProjectPackage workflowProjectPackage, BwmSaasConfiguration bwmSaasConfiguration){
        // 1.project & workflow
        // 1.1 项目sheet
        WorkflowProjectSheetProperties projectSheetProperties = new WorkflowProjectSheetProperties();
        // Every sheet object gets these three meta values before any row is filled. The meta
        // getters are called afresh for each sheet, and in the trigger section again after each
        // row.
        projectSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray projectSrJsonArray = new JSONArray();
        // The project id is read here for every sheet path in this method; a package without a
        // project gives no project id. Each path is keyed by the lowercased entity name
        // and the project id; for example, WORKFLOW_FILE_RESOURCE becomes
        // "workflow_file_resource".
        String projectId = workflowProjectPackage.getWorkflowProject() == null ? null : workflowProjectPackage.getWorkflowProject().getProjectId();
        // The path is resolved before the project is checked, so a project file is produced even
        // when the package has no project.
        String projectSrFilePath = bwmSaasConfiguration.getDiscoverySrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_PROJECT.name().toLowerCase(),projectId);
        // Only the entity fields depend on the project being present; the meta info set above is
        // on the object either way.
        if(workflowProjectPackage.getWorkflowProject() != null){
            projectSheetProperties.setPropertyValue(workflowProjectPackage.getWorkflowProject());
        }
        // This add sits outside the null check, so the discovery project file always holds exactly
        // one row. With no project, that row comes from an object on which only setMetaInfo was
        // called. The migration method differs here and writes an empty array instead.
        projectSrJsonArray.add(projectSheetProperties.getValuesForSR());
        try {
            // WriteMapNullValue keeps keys whose value is null instead of dropping them, and
            // WriteNullListAsEmpty writes a null list as []. FileUtils creates missing parent
            // directories and replaces any existing file at the path.
            FileUtils.writeStringToFile(new File(projectSrFilePath), projectSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            // The exception is only logged together with the path. Execution falls through to the
            // next sheet, so the call returns normally even when this file was not written.
            log.error("writeFile error, projectSrFilePath:{}", projectSrFilePath, e);
        }
        // 1.2 工作流sheet
        WorkflowSheetProperties workflowSheetProperties = new WorkflowSheetProperties();
        // One properties object serves every workflow row. A row is read from it right after each
        // setPropertyValue, before the next workflow is set.
        workflowSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowSrJsonArray = new JSONArray();
        String workflowSrFilePath = bwmSaasConfiguration.getDiscoverySrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW.name().toLowerCase(),projectId);
        // CollectionUtils.isEmpty is true for both a null and an empty list. With no workflows,
        // the loop is skipped and the file contains just [].
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // Rows follow the order of the package's workflow list, one row per workflow,
                // duplicates included.
                workflowSheetProperties.setPropertyValue(workflow);
                workflowSrJsonArray.add(workflowSheetProperties.getValuesForSR());
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowSrFilePath), workflowSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowSrFilePath:{}", workflowSrFilePath, e);
        }
        // 2.node
        WorkflowNodeSheetProperties workflowNodeSheetProperties = new WorkflowNodeSheetProperties();
        workflowNodeSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowNodeSrJsonArray = new JSONArray();
        // The node path is computed before buildNodeScriptSavePath runs, so the path depends only
        // on the entity name and the project id.
        String workflowNodeSrFilePath = bwmSaasConfiguration.getDiscoverySrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_NODE.name().toLowerCase(),projectId);
        // Called on the whole package before any node row is taken, so whatever this call changes
        // in the package is already in place when the node objects are read below.
        BwmPackageFileOperator.buildNodeScriptSavePath(workflowProjectPackage);
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // A workflow with a null or empty node list adds no rows and is skipped without
                // ending the outer loop.
                if (CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                    continue;
                }
                // Node rows are flattened across workflows in list order. For example, workflows
                // holding 2, null and 3 nodes give a node file of 5 rows: the first workflow's two
                // nodes, then the third workflow's three.
                for (WorkflowNode node : workflow.getWorkflowNodes()) {
                    workflowNodeSheetProperties.setPropertyValue(node);
                    workflowNodeSrJsonArray.add(workflowNodeSheetProperties.getValuesForSR());
                }
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowNodeSrFilePath), workflowNodeSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowNodeSrFilePath:{}", workflowNodeSrFilePath, e);
        }
        // 3.relation
        WorkflowRelationSheetProperties workflowRelationSheetProperties = new WorkflowRelationSheetProperties();
        workflowRelationSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowRelationSrJsonArray = new JSONArray();
        String workflowRelationSrFilePath = bwmSaasConfiguration.getDiscoverySrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_RELATION.name().toLowerCase(),projectId);
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // Workflows without node relations are skipped the same way nodes are. A relation
                // file can therefore be [] even when there are workflows.
                if (CollectionUtils.isEmpty(workflow.getNodeRelations())) {
                    continue;
                }
                for (RelationPackage relation : workflow.getNodeRelations()) {
                    // Unlike the node sheet, the owning workflow is passed together with each
                    // relation, so each row is filled from both the relation and the workflow it
                    // belongs to.
                    workflowRelationSheetProperties.setPropertyValue(workflow, relation);
                    workflowRelationSrJsonArray.add(workflowRelationSheetProperties.getValuesForSR());
                }
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowRelationSrFilePath), workflowRelationSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowRelationSrFilePath:{}", workflowRelationSrFilePath, e);
        }
        // 4.datasource
        WorkflowDatasourceSheetProperties workflowDatasourceSheetProperties = new WorkflowDatasourceSheetProperties();
        workflowDatasourceSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowDatasourceSrJsonArray = new JSONArray();
        String workflowDatasourceSrFilePath = bwmSaasConfiguration.getDiscoverySrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_DATASOURCE.name().toLowerCase(),projectId);
        // Datasources are read from the package itself, not per workflow, so this sheet does not
        // depend on the workflow list being non-empty.
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getDatasources())) {
            for (WorkflowDatasource workflowDatasource : workflowProjectPackage.getDatasources()) {
                workflowDatasourceSheetProperties.setPropertyValue(workflowDatasource);
                workflowDatasourceSrJsonArray.add(workflowDatasourceSheetProperties.getValuesForSR());
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowDatasourceSrFilePath), workflowDatasourceSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowDatasourceSrFilePath:{}", workflowDatasourceSrFilePath, e);
        }
        // 5.function
        WorkflowFunctionSheetProperties workflowFunctionSheetProperties = new WorkflowFunctionSheetProperties();
        workflowFunctionSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowFunctionSrJsonArray = new JSONArray();
        String workflowFunctionSrFilePath = bwmSaasConfiguration.getDiscoverySrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_FUNCTION_RESOURCE.name().toLowerCase(),projectId);
        // Function resources are also package-level. Their row count equals the size of the
        // package's function list, or zero when it is null or empty.
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getFunctions())) {
            for (WorkflowFunctionResource workflowFunctionResource : workflowProjectPackage.getFunctions()) {
                workflowFunctionSheetProperties.setPropertyValue(workflowFunctionResource);
                workflowFunctionSrJsonArray.add(workflowFunctionSheetProperties.getValuesForSR());
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowFunctionSrFilePath), workflowFunctionSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowFunctionSrFilePath:{}", workflowFunctionSrFilePath, e);
        }
        // 6.resource
        WorkflowResourceSheetProperties workflowResourceSheetProperties = new WorkflowResourceSheetProperties();
        workflowResourceSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowResourceSrJsonArray = new JSONArray();
        String workflowResourceSrFilePath = bwmSaasConfiguration.getDiscoverySrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_FILE_RESOURCE.name().toLowerCase(),projectId);
        // File resources come from the package's file list. Each one yields one row regardless of
        // which workflows refer to it.
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getFiles())) {
            for (WorkflowFileResource workflowFileResource : workflowProjectPackage.getFiles()) {
                workflowResourceSheetProperties.setPropertyValue(workflowFileResource);
                // The save path is computed per resource by the package file operator, not taken
                // from the resource object as it stands.
                String filePath = BwmPackageFileOperator.buildFileResourceSavePath(workflowFileResource);
                // This setter runs after the general setPropertyValue, so the computed save path
                // is the value the row carries in the PATH column, whatever the first call put
                // there.
                workflowResourceSheetProperties.setPropertyValue(WorkflowResourceSheetProperties.WorkflowResourceSheetColumn.PATH, filePath);
                workflowResourceSrJsonArray.add(workflowResourceSheetProperties.getValuesForSR());
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowResourceSrFilePath), workflowResourceSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowResourceSrFilePath:{}", workflowResourceSrFilePath, e);
        }
        // 7.trigger
        WorkflowTriggerSheetProperties workflowTriggerSheetProperties = new WorkflowTriggerSheetProperties();
        // The trigger section is the only one that rebuilds its properties object during the loop.
        // That is why the same meta values are stamped again further down.
        workflowTriggerSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowTriggerSrJsonArray = new JSONArray();
        String workflowTriggerSrFilePath = bwmSaasConfiguration.getDiscoverySrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_TRIGGER.name().toLowerCase(),projectId);
        // Triggers come from two places per workflow: first the workflow's own trigger list, then
        // the trigger of each of its nodes. For example, workflow A with 2 triggers and 3 nodes,
        // one of which has a trigger, adds 3 rows in that order before the next workflow is
        // visited.
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                if (!CollectionUtils.isEmpty(workflow.getTriggers()) ) {
                    for (WorkflowTrigger workflowTrigger : workflow.getTriggers()) {
                        // Workflow-level triggers are paired with their workflow; node-level
                        // triggers below are paired with their node instead.
                        workflowTriggerSheetProperties.setPropertyValue(workflow, workflowTrigger);
                        workflowTriggerSrJsonArray.add(workflowTriggerSheetProperties.getValuesForSR());
                        // After each row, the object is replaced and re-stamped with the meta
                        // info. So the next trigger row, whether workflow-level or node-level,
                        // starts from an object holding only the meta info, rather than the values
                        // of the previous trigger.
                        workflowTriggerSheetProperties = new WorkflowTriggerSheetProperties();
                        workflowTriggerSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
                    }
                }
                // Node triggers are checked whether or not the workflow had triggers of its own. A
                // workflow with no trigger list can still add rows here.
                if (!CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                    for (WorkflowNode node : workflow.getWorkflowNodes()) {
                        // A node has at most one trigger, so each node adds zero or one row. Nodes
                        // whose trigger is null are skipped.
                        if (node.getTrigger() != null) {
                            workflowTriggerSheetProperties.setPropertyValue(node, node.getTrigger());
                            workflowTriggerSrJsonArray.add(workflowTriggerSheetProperties.getValuesForSR());
                            // Same reset as in the workflow-level loop, so a node trigger row
                            // never starts with fields left from the previous row.
                            workflowTriggerSheetProperties = new WorkflowTriggerSheetProperties();
                            workflowTriggerSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
                        }
                    }
                }
            }
        }
        try {
            // The trigger file is written once after all workflows and nodes are visited. With no
            // workflows, or none carrying any trigger, it holds [].
            FileUtils.writeStringToFile(new File(workflowTriggerSrFilePath), workflowTriggerSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowTriggerSrFilePath:{}", workflowTriggerSrFilePath, e);
        }
    }

    /**
     * Builds and writes the migration-stage files with the same sheets, order, row sources and
     * error handling as the discovery method. Two things differ: paths come from
     * getMigrationSrSnapshotFileSavePath with only the lowercased entity name, and a missing
     * project yields an empty project file instead of a meta-only row.
     */
    public static void writeMigrationSrSnapshotFile(WorkflowProjectPackage workflowProjectPackage, BwmSaasConfiguration bwmSaasConfiguration){
        // 1.project & workflow
        // 1.1 项目sheet
        WorkflowProjectSheetProperties projectSheetProperties = new WorkflowProjectSheetProperties();
        projectSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray projectSrJsonArray = new JSONArray();
        // No project id is passed here. For example, WORKFLOW_PROJECT becomes "workflow_project"
        // and is the only input to the path.
        String projectSrFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_PROJECT.name().toLowerCase());
        // With no project, nothing is added, so the project file holds []; otherwise it holds
        // exactly one row built from the project.
        if(workflowProjectPackage.getWorkflowProject() != null){
            projectSheetProperties.setPropertyValue(workflowProjectPackage.getWorkflowProject());
            projectSrJsonArray.add(projectSheetProperties.getValuesForSR());
        }
        try {
            // Same serializer features and overwrite behaviour as the discovery writes: null
            // values stay as keys and null lists become [].
            FileUtils.writeStringToFile(new File(projectSrFilePath), projectSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            // Only logged; the workflow, node and later sheets are still written after a failed
            // project write.
            log.error("writeFile error, projectSrFilePath:{}", projectSrFilePath, e);
        }
        // 1.2 工作流sheet
        WorkflowSheetProperties workflowSheetProperties = new WorkflowSheetProperties();
        workflowSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowSrJsonArray = new JSONArray();
        String workflowSrFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW.name().toLowerCase());
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // As in discovery, one object is reused for all workflow rows, and each row is
                // taken immediately after its setPropertyValue call.
                workflowSheetProperties.setPropertyValue(workflow);
                workflowSrJsonArray.add(workflowSheetProperties.getValuesForSR());
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowSrFilePath), workflowSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowSrFilePath:{}", workflowSrFilePath, e);
        }
        // 2.node
        WorkflowNodeSheetProperties workflowNodeSheetProperties = new WorkflowNodeSheetProperties();
        workflowNodeSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowNodeSrJsonArray = new JSONArray();
        String workflowNodeSrFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_NODE.name().toLowerCase());
        // Runs on the package before the node rows are read, as in the discovery method. If both
        // methods are called on one package, this call runs on it twice.
        BwmPackageFileOperator.buildNodeScriptSavePath(workflowProjectPackage);
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // Workflows whose node list is null or empty add nothing. The outer loop goes on
                // to the next workflow.
                if (CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                    continue;
                }
                for (WorkflowNode node : workflow.getWorkflowNodes()) {
                    workflowNodeSheetProperties.setPropertyValue(node);
                    workflowNodeSrJsonArray.add(workflowNodeSheetProperties.getValuesForSR());
                }
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowNodeSrFilePath), workflowNodeSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowNodeSrFilePath:{}", workflowNodeSrFilePath, e);
        }
        // 3.relation
        WorkflowRelationSheetProperties workflowRelationSheetProperties = new WorkflowRelationSheetProperties();
        workflowRelationSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowRelationSrJsonArray = new JSONArray();
        String workflowRelationSrFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_RELATION.name().toLowerCase());
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                if (CollectionUtils.isEmpty(workflow.getNodeRelations())) {
                    continue;
                }
                for (RelationPackage relation : workflow.getNodeRelations()) {
                    // Each relation row is filled from the relation together with its owning
                    // workflow, exactly as in discovery.
                    workflowRelationSheetProperties.setPropertyValue(workflow, relation);
                    workflowRelationSrJsonArray.add(workflowRelationSheetProperties.getValuesForSR());
                }
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowRelationSrFilePath), workflowRelationSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowRelationSrFilePath:{}", workflowRelationSrFilePath, e);
        }
        // 4.datasource
        WorkflowDatasourceSheetProperties workflowDatasourceSheetProperties = new WorkflowDatasourceSheetProperties();
        workflowDatasourceSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowDatasourceSrJsonArray = new JSONArray();
        String workflowDatasourceSrFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_DATASOURCE.name().toLowerCase());
        // Datasource rows depend only on the package's datasource list, so a package with no
        // workflows can still produce datasource rows.
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getDatasources())) {
            for (WorkflowDatasource workflowDatasource : workflowProjectPackage.getDatasources()) {
                workflowDatasourceSheetProperties.setPropertyValue(workflowDatasource);
                workflowDatasourceSrJsonArray.add(workflowDatasourceSheetProperties.getValuesForSR());
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowDatasourceSrFilePath), workflowDatasourceSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowDatasourceSrFilePath:{}", workflowDatasourceSrFilePath, e);
        }
        // 5.function
        WorkflowFunctionSheetProperties workflowFunctionSheetProperties = new WorkflowFunctionSheetProperties();
        workflowFunctionSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowFunctionSrJsonArray = new JSONArray();
        String workflowFunctionSrFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_FUNCTION_RESOURCE.name().toLowerCase());
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getFunctions())) {
            for (WorkflowFunctionResource workflowFunctionResource : workflowProjectPackage.getFunctions()) {
                workflowFunctionSheetProperties.setPropertyValue(workflowFunctionResource);
                workflowFunctionSrJsonArray.add(workflowFunctionSheetProperties.getValuesForSR());
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowFunctionSrFilePath), workflowFunctionSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowFunctionSrFilePath:{}", workflowFunctionSrFilePath, e);
        }
        // 6.resource
        WorkflowResourceSheetProperties workflowResourceSheetProperties = new WorkflowResourceSheetProperties();
        workflowResourceSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowResourceSrJsonArray = new JSONArray();
        String workflowResourceSrFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_FILE_RESOURCE.name().toLowerCase());
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getFiles())) {
            for (WorkflowFileResource workflowFileResource : workflowProjectPackage.getFiles()) {
                workflowResourceSheetProperties.setPropertyValue(workflowFileResource);
                // The per-resource save path is computed the same way as in discovery, so both
                // stages report the same PATH value for the same resource.
                String filePath = BwmPackageFileOperator.buildFileResourceSavePath(workflowFileResource);
                // Set after the general setter so that the computed path is the value written in
                // the PATH column.
                workflowResourceSheetProperties.setPropertyValue(WorkflowResourceSheetProperties.WorkflowResourceSheetColumn.PATH, filePath);
                workflowResourceSrJsonArray.add(workflowResourceSheetProperties.getValuesForSR());
            }
        }
        try {
            FileUtils.writeStringToFile(new File(workflowResourceSrFilePath), workflowResourceSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowResourceSrFilePath:{}", workflowResourceSrFilePath, e);
        }
        // 7.trigger
        WorkflowTriggerSheetProperties workflowTriggerSheetProperties = new WorkflowTriggerSheetProperties();
        workflowTriggerSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        JSONArray workflowTriggerSrJsonArray = new JSONArray();
        String workflowTriggerSrFilePath = bwmSaasConfiguration.getMigrationSrSnapshotFileSavePath(StatisticsReportConstant.StatisticEntity.WORKFLOW_TRIGGER.name().toLowerCase());
        if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // Workflow-level triggers first, then node triggers, workflow by workflow. The row
                // order in the file follows the workflow list and, within a workflow, its trigger
                // and node lists.
                if (!CollectionUtils.isEmpty(workflow.getTriggers()) ) {
                    for (WorkflowTrigger workflowTrigger : workflow.getTriggers()) {
                        workflowTriggerSheetProperties.setPropertyValue(workflow, workflowTrigger);
                        workflowTriggerSrJsonArray.add(workflowTriggerSheetProperties.getValuesForSR());
                        // Replacing and re-stamping the object after each row keeps every trigger
                        // row starting from meta info alone, as in the discovery method.
                        workflowTriggerSheetProperties = new WorkflowTriggerSheetProperties();
                        workflowTriggerSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
                    }
                }
                if (!CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                    for (WorkflowNode node : workflow.getWorkflowNodes()) {
                        // At most one row per node. Nodes without a trigger are skipped, and the
                        // node-level pass runs even when the workflow has no trigger list.
                        if (node.getTrigger() != null) {
                            workflowTriggerSheetProperties.setPropertyValue(node, node.getTrigger());
                            workflowTriggerSrJsonArray.add(workflowTriggerSheetProperties.getValuesForSR());
                            workflowTriggerSheetProperties = new WorkflowTriggerSheetProperties();
                            workflowTriggerSheetProperties.setMetaInfo(bwmSaasConfiguration.getMeta().getTenantUuid(),bwmSaasConfiguration.getMeta().getMetaVersion(),bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
                        }
                    }
                }
            }
        }
        try {
            // Written once after the loop. A failure is logged like every other sheet and ends the
            // method without an exception.
            FileUtils.writeStringToFile(new File(workflowTriggerSrFilePath), workflowTriggerSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeFile error, workflowTriggerSrFilePath:{}", workflowTriggerSrFilePath, e);
        }
    }

}
