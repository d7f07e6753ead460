/*
 * Writes migration statistics files as JSON arrays of rows, one file per call, to paths resolved
 * by BwmSaasConfiguration. The discovery overview counts distinct ids across a list of packages.
 * The two migration overview methods count list sizes in a source and a target package, and one of
 * them also reads outcome counters from a StatisticOp. The mapping method turns the StatisticOp's
 * per-item success and failure lists into one row per project, workflow, node, UDF and resource.
 * Each method builds rows with a properties builder, flattens each row with getValuesForSR and
 * writes the whole array as UTF-8. An IOException is logged and not rethrown.
 */
package com.aliyun.migration.workflow.migration.common.file;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.report.InstanceMappingOverviewSheetProperties;
import com.aliyun.migration.api.constant.report.InstanceMappingSheetProperties;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static writers; the only shared fields are the logger and the charset, so
 * concurrent calls share nothing but the output paths they resolve.
 */
public class BwmPackageSrResultStatisticFileOperator {
    private static final Logger log = LoggerFactory.getLogger(BwmPackageSrResultStatisticFileOperator.class);
    /**
     * Every write in this class encodes the JSON text with this charset.
     */
    private static Charset charset = Charset.forName("UTF-8");

    /**
     * Builds the single-row discovery overview; only the five source totals carry real counts, and
     * every target, success, failure and status field is -1 because this method has neither a
     * target package nor a StatisticOp to read them from.
     */
    public static void writeDiscoverySrResultMappingOverviewFile(List<WorkflowProjectPackage> pkgList, BwmSaasConfiguration bwmSaasConfiguration) {

        JSONArray mappingSrJsonArray = new JSONArray();
        // The path comes from the configuration for the key task_result with a null second
        // argument, and the write below replaces that file's contents.
        String mappingSrFilePath = bwmSaasConfiguration.getDiscoverySrStatisticsFileSavePath("task_result", null);

        // Sets, not counters, so an id seen in several packages counts once; for example, workflow
        // w1 in two packages adds 1 to workflow_src_total, and a null id also counts as one entry.
        Set<String> workflowIdSet = new HashSet<>();
        Set<String> nodeIdSet = new HashSet<>();
        Set<String> resourceIdSet = new HashSet<>();
        Set<String> udfIdSet = new HashSet<>();
        Set<String> datasourceIdSet = new HashSet<>();

        // A null or empty package list leaves all five sets empty, and the row is still written
        // with zero source totals.
        if (CollectionUtils.isNotEmpty(pkgList)) {
            for (WorkflowProjectPackage workflowProjectPackage : pkgList) {
                // Packages with no workflow list are skipped, which also skips their nodes,
                // because nodes are only reached through workflows.
                if (!CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
                    // Each stream collects ids into a temporary HashSet, which then merges into
                    // the shared set, so duplicates collapse both within one package and across
                    // packages.
                    workflowIdSet.addAll(workflowProjectPackage.getWorkflowList().stream().map(Workflow::getWorkflowId).collect(HashSet::new, HashSet::add, HashSet::addAll));
                    for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                        // Node ids share one set across all workflows, so the same node id under
                        // two workflows counts once.
                        if (!CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                            nodeIdSet.addAll(workflow.getWorkflowNodes().stream().map(WorkflowNode::getNodeId).collect(HashSet::new, HashSet::add, HashSet::addAll));
                        }
                    }
                }

                // Files, functions and datasources are gathered per package regardless of whether
                // that package had workflows.
                if (!CollectionUtils.isEmpty(workflowProjectPackage.getFiles())) {
                    resourceIdSet.addAll(workflowProjectPackage.getFiles().stream().map(WorkflowFileResource::getFileId).collect(HashSet::new, HashSet::add, HashSet::addAll));
                }

                if (!CollectionUtils.isEmpty(workflowProjectPackage.getFunctions())) {
                    udfIdSet.addAll(workflowProjectPackage.getFunctions().stream().map(WorkflowFunctionResource::getFunctionId).collect(HashSet::new, HashSet::add, HashSet::addAll));
                }

                if (!CollectionUtils.isEmpty(workflowProjectPackage.getDatasources())) {
                    datasourceIdSet.addAll(workflowProjectPackage.getDatasources().stream().map(WorkflowDatasource::getDatasourceId).collect(HashSet::new, HashSet::add, HashSet::addAll));
                }
            }
        }

        // The array holds exactly one row; getValuesForSR converts the built properties into the
        // row form that is serialized below.
        mappingSrJsonArray.add(InstanceMappingOverviewSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                .workflow_src_total(workflowIdSet.size())
                .workflow_tgt_total(-1)
                .workflow_success_count(-1)
                .workflow_fail_count(-1)
                .node_src_total(nodeIdSet.size())
                .node_tgt_total(-1)
                .node_success_count(-1)
                .node_fail_count(-1)
                .resource_src_total(resourceIdSet.size())
                .resource_tgt_total(-1)
                .resource_success_count(-1)
                .resource_fail_count(-1)
                .udf_src_total(udfIdSet.size())
                .udf_tgt_total(-1)
                .udf_success_count(-1)
                .udf_fail_count(-1)
                .datasource_src_total(datasourceIdSet.size())
                .datasource_tgt_total(-1)
                .datasource_success_count(-1)
                .datasource_fail_count(-1)
                .status(-1)
                .detail(null)
                .build().getValuesForSR());

        // WriteMapNullValue keeps null-valued fields such as detail in the output, and
        // WriteNullListAsEmpty writes null lists as []; an IOException is only logged, so the
        // caller cannot tell whether the file was written.
        try {
            FileUtils.write(new File(mappingSrFilePath), mappingSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeMigrationSrResultMappingOverviewFile error", e);
        }
    }

    /**
     * Overview for a finished migration: totals come from the two packages, outcome counts come
     * from statisticOp, and the overall status comes from summed successes and failures.
     */
    public static void writeMigrationSrResultMappingOverviewFile(WorkflowProjectPackage srcPkg, WorkflowProjectPackage tgtPkg, StatisticOp statisticOp, BwmSaasConfiguration bwmSaasConfiguration) {
        // Without statistics nothing is written, and any earlier file at the path stays as it was.
        if (statisticOp == null) {
            log.warn("未获取到StatisticOp统计信息，跳过存储");
            return;
        }
        JSONArray mappingSrJsonArray = new JSONArray();
        String mappingSrFilePath = bwmSaasConfiguration.getMigrationSrStatisticsFileSavePath("task_result");

        // Boxed counters start at 0, so a null package or an empty list yields 0 rather than -1 in
        // the row.
        Integer workflowSrcTotal = 0, workflowTgtTotal = 0,
                nodeSrcTotal = 0, nodeTgtTotal = 0,
                resourceSrcTotal = 0, resourceTgtTotal = 0,
                udfSrcTotal = 0, udfTgtTotal = 0,
                datasourceSrcTotal = 0, datasourceTgtTotal = 0;

        // Sums the counter values of the workflow, node, resource and function success ops;
        // datasources take no part. Each op and its counter must be non-null, because Optional.of
        // is given the int directly.
        Integer successCount = Optional.of(statisticOp.getWorkflowSuccessStatisticOp().getAtomicInteger().intValue()).orElse(0) +
                Optional.of(statisticOp.getWorkflowNodeSuccessStatisticOp().getAtomicInteger().intValue()).orElse(0) +
                Optional.of(statisticOp.getWorkflowResourceSuccessStatisticOp().getAtomicInteger().intValue()).orElse(0) +
                Optional.of(statisticOp.getWorkflowFunSuccessStatisticOp().getAtomicInteger().intValue()).orElse(0);

        // Failures are summed the same way from the four matching failure ops, and only to choose
        // the status below.
        Integer failCount = Optional.of(statisticOp.getWorkflowFailureStatisticOp().getAtomicInteger().intValue()).orElse(0) +
                Optional.of(statisticOp.getWorkflowNodeFailureStatisticOp().getAtomicInteger().intValue()).orElse(0) +
                Optional.of(statisticOp.getWorkflowResourceFailureStatisticOp().getAtomicInteger().intValue()).orElse(0) +
                Optional.of(statisticOp.getWorkflowFunFailureStatisticOp().getAtomicInteger().intValue()).orElse(0);

        // Status rule traced: 5 successes and 2 failures gives PARTIAL_SUCCESS, 0 and 3 gives
        // FAILED, and 0 and 0 gives SUCCESS, because any run with no failures counts as success.
        InstanceMappingOverviewSheetProperties.Status status = InstanceMappingOverviewSheetProperties.Status.SUCCESS;
        // Comparing the Integer with an int literal unboxes it, so this tests the value, not the
        // reference.
        if (failCount == 0) {
            status = InstanceMappingOverviewSheetProperties.Status.SUCCESS;
        } else if (successCount == 0) {
            status = InstanceMappingOverviewSheetProperties.Status.FAILED;
        } else {
            status = InstanceMappingOverviewSheetProperties.Status.PARTIAL_SUCCESS;
        }

        // Counts list sizes, not distinct ids as the discovery method does, so a workflow listed
        // twice adds 2; a null source package leaves every source total at 0.
        if (srcPkg != null) {
            if (!CollectionUtils.isEmpty(srcPkg.getWorkflowList())) {
                workflowSrcTotal += srcPkg.getWorkflowList().size();
                // Node totals add the size of each workflow's node list; workflows with a null or
                // empty list add nothing.
                for (Workflow workflow : srcPkg.getWorkflowList()) {
                    if (!CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                        nodeSrcTotal += workflow.getWorkflowNodes().size();
                    }
                }
            }

            // Files feed the resource total, functions feed the UDF total, and datasources feed
            // the datasource total.
            if (!CollectionUtils.isEmpty(srcPkg.getFiles())) {
                resourceSrcTotal += srcPkg.getFiles().size();
            }

            if (!CollectionUtils.isEmpty(srcPkg.getFunctions())) {
                udfSrcTotal += srcPkg.getFunctions().size();
            }

            if (!CollectionUtils.isEmpty(srcPkg.getDatasources())) {
                datasourceSrcTotal += srcPkg.getDatasources().size();
            }
        }

        // Target totals mirror the source counting exactly, including the zero result for a null
        // package.
        if (tgtPkg != null) {
            if (!CollectionUtils.isEmpty(tgtPkg.getWorkflowList())) {
                workflowTgtTotal += tgtPkg.getWorkflowList().size();
                for (Workflow workflow : tgtPkg.getWorkflowList()) {
                    if (!CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                        nodeTgtTotal += workflow.getWorkflowNodes().size();
                    }
                }
            }

            if (!CollectionUtils.isEmpty(tgtPkg.getFiles())) {
                resourceTgtTotal += tgtPkg.getFiles().size();
            }

            if (!CollectionUtils.isEmpty(tgtPkg.getFunctions())) {
                udfTgtTotal += tgtPkg.getFunctions().size();
            }

            if (!CollectionUtils.isEmpty(tgtPkg.getDatasources())) {
                datasourceTgtTotal += tgtPkg.getDatasources().size();
            }
        }

        // The workflow success count is read from the success counter's value, while every other
        // success and failure count is the size of the matching itermAndMsgs list. The datasource
        // target, success and failure fields are written as -1.
        mappingSrJsonArray.add(InstanceMappingOverviewSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                .workflow_src_total(workflowSrcTotal)
                .workflow_tgt_total(workflowTgtTotal)
                .workflow_success_count(Optional.of(statisticOp.getWorkflowSuccessStatisticOp().getAtomicInteger().intValue()).orElse(-1))
                .workflow_fail_count(Optional.of(statisticOp.getWorkflowFailureStatisticOp().getItermAndMsgs().size()).orElse(-1))
                .node_src_total(nodeSrcTotal)
                .node_tgt_total(nodeTgtTotal)
                .node_success_count(Optional.of(statisticOp.getWorkflowNodeSuccessStatisticOp().getItermAndMsgs().size()).orElse(-1))
                .node_fail_count(Optional.of(statisticOp.getWorkflowNodeFailureStatisticOp().getItermAndMsgs().size()).orElse(-1))
                .resource_src_total(resourceSrcTotal)
                .resource_tgt_total(resourceTgtTotal)
                .resource_success_count(Optional.of(statisticOp.getWorkflowResourceSuccessStatisticOp().getItermAndMsgs().size()).orElse(-1))
                .resource_fail_count(Optional.of(statisticOp.getWorkflowResourceFailureStatisticOp().getItermAndMsgs().size()).orElse(-1))
                .udf_src_total(udfSrcTotal)
                .udf_tgt_total(udfTgtTotal)
                .udf_success_count(Optional.of(statisticOp.getWorkflowFunSuccessStatisticOp().getItermAndMsgs().size()).orElse(-1))
                .udf_fail_count(Optional.of(statisticOp.getWorkflowFunFailureStatisticOp().getItermAndMsgs().size()).orElse(-1))
                .datasource_src_total(datasourceSrcTotal)
                .datasource_tgt_total(-1)
                .datasource_success_count(-1)
                .datasource_fail_count(-1)
                .status(status.getCode())
                .detail(null)
                .build().getValuesForSR());

        // Same serialization and error handling as the discovery overview; the file path is the
        // task_result migration path.
        try {
            FileUtils.write(new File(mappingSrFilePath), mappingSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeMigrationSrResultMappingOverviewFile error", e);
        }
    }

    /**
     * Overload for callers without a StatisticOp: it counts totals from the packages the same way,
     * but writes -1 for every success and failure count.
     */
    public static void writeMigrationSrResultMappingOverviewFile(WorkflowProjectPackage srcPkg, WorkflowProjectPackage tgtPkg, BwmSaasConfiguration bwmSaasConfiguration) {
        JSONArray mappingSrJsonArray = new JSONArray();
        // Resolves the same task_result path as the other overload, so whichever of the two runs
        // last leaves its content in the file.
        String mappingSrFilePath = bwmSaasConfiguration.getMigrationSrStatisticsFileSavePath("task_result");

        Integer workflowSrcTotal = 0, workflowTgtTotal = 0,
                nodeSrcTotal = 0, nodeTgtTotal = 0,
                resourceSrcTotal = 0, resourceTgtTotal = 0,
                udfSrcTotal = 0, udfTgtTotal = 0,
                datasourceSrcTotal = 0, datasourceTgtTotal = 0;

        // No outcome data is available here, so the status is fixed at SUCCESS and nothing later
        // changes it.
        InstanceMappingOverviewSheetProperties.Status status = InstanceMappingOverviewSheetProperties.Status.SUCCESS;

        // Source counting is identical to the other overload: list sizes, no deduplication, and
        // zero for a null package or an empty list.
        if (srcPkg != null) {
            if (!CollectionUtils.isEmpty(srcPkg.getWorkflowList())) {
                workflowSrcTotal += srcPkg.getWorkflowList().size();
                for (Workflow workflow : srcPkg.getWorkflowList()) {
                    if (!CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                        nodeSrcTotal += workflow.getWorkflowNodes().size();
                    }
                }
            }

            if (!CollectionUtils.isEmpty(srcPkg.getFiles())) {
                resourceSrcTotal += srcPkg.getFiles().size();
            }

            if (!CollectionUtils.isEmpty(srcPkg.getFunctions())) {
                udfSrcTotal += srcPkg.getFunctions().size();
            }

            if (!CollectionUtils.isEmpty(srcPkg.getDatasources())) {
                datasourceSrcTotal += srcPkg.getDatasources().size();
            }
        }

        // Target totals are counted the same way from tgtPkg.
        if (tgtPkg != null) {
            if (!CollectionUtils.isEmpty(tgtPkg.getWorkflowList())) {
                workflowTgtTotal += tgtPkg.getWorkflowList().size();
                for (Workflow workflow : tgtPkg.getWorkflowList()) {
                    if (!CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                        nodeTgtTotal += workflow.getWorkflowNodes().size();
                    }
                }
            }

            if (!CollectionUtils.isEmpty(tgtPkg.getFiles())) {
                resourceTgtTotal += tgtPkg.getFiles().size();
            }

            if (!CollectionUtils.isEmpty(tgtPkg.getFunctions())) {
                udfTgtTotal += tgtPkg.getFunctions().size();
            }

            if (!CollectionUtils.isEmpty(tgtPkg.getDatasources())) {
                datasourceTgtTotal += tgtPkg.getDatasources().size();
            }
        }

        // A one-row array: the workflow, node, resource and UDF fields carry both totals,
        // datasource carries only its source total, and the rest are -1.
        mappingSrJsonArray.add(InstanceMappingOverviewSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                .workflow_src_total(workflowSrcTotal)
                .workflow_tgt_total(workflowTgtTotal)
                .workflow_success_count(-1)
                .workflow_fail_count(-1)
                .node_src_total(nodeSrcTotal)
                .node_tgt_total(nodeTgtTotal)
                .node_success_count(-1)
                .node_fail_count(-1)
                .resource_src_total(resourceSrcTotal)
                .resource_tgt_total(resourceTgtTotal)
                .resource_success_count(-1)
                .resource_fail_count(-1)
                .udf_src_total(udfSrcTotal)
                .udf_tgt_total(udfTgtTotal)
                .udf_success_count(-1)
                .udf_fail_count(-1)
                .datasource_src_total(datasourceSrcTotal)
                .datasource_tgt_total(-1)
                .datasource_success_count(-1)
                .datasource_fail_count(-1)
                .status(status.getCode())
                .detail(null)
                .build().getValuesForSR());

        // Writes the overview, replacing the file's contents; a write failure is only logged.
        try {
            FileUtils.write(new File(mappingSrFilePath), mappingSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeMigrationSrResultMappingOverviewFile error", e);
        }
    }

    /**
     * Builds the conversion mapping file: one project row, then rows for workflow successes and
     * failures, node mappings or node successes, node failures, UDF successes and failures, and
     * resource successes and failures, in that order. workflowProjectPackage and its project must
     * be non-null.
     */
    public static void writeMigrationSrResultMappingFile(WorkflowProjectPackage workflowProjectPackage, StatisticOp statisticOp, BwmSaasConfiguration bwmSaasConfiguration) {
        // A missing StatisticOp skips the whole file, just as in the overview method.
        if (statisticOp == null) {
            log.warn("未获取到StatisticOp统计信息，跳过存储");
            return;
        }
        JSONArray mappingSrJsonArray = new JSONArray();
        // The key conversion_mapping selects a file separate from the task_result overview.
        String mappingSrFilePath = bwmSaasConfiguration.getMigrationSrStatisticsFileSavePath("conversion_mapping");

        // The project always maps its own id to itself with SUCCESS status, whatever the outcome
        // of the items under it.
        mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                .mapping_type(InstanceMappingSheetProperties.MappingType.PROJECT)
                .source_id(workflowProjectPackage.getWorkflowProject().getProjectId())
                .target_id(workflowProjectPackage.getWorkflowProject().getProjectId())
                .status(InstanceMappingSheetProperties.Status.SUCCESS.getCode())
                .inner_success_count(null)
                .detail(null)
                .build().getValuesForSR());

        // Each success list is read only when its op is non-null and the list is non-empty; each
        // entry's key becomes both the source and target id, and its value becomes the detail
        // text.
        if (statisticOp.getWorkflowSuccessStatisticOp() != null && statisticOp.getWorkflowSuccessStatisticOp().getItermAndMsgs() != null && !statisticOp.getWorkflowSuccessStatisticOp().getItermAndMsgs().isEmpty()) {
            statisticOp.getWorkflowSuccessStatisticOp().getItermAndMsgs().forEach(item -> {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.WORKFLOW)
                        .source_id(item.getKey())
                        .target_id(item.getKey())
                        .status(InstanceMappingSheetProperties.Status.SUCCESS.getCode())
                        .inner_success_count(null)
                        .detail(item.getValue())
                        .build().getValuesForSR());
            });
        }

        // Failed workflows get the fixed target id "0" instead of their own key, with the entry's
        // value kept as detail.
        if (statisticOp.getWorkflowFailureStatisticOp() != null && statisticOp.getWorkflowFailureStatisticOp().getItermAndMsgs() != null && !statisticOp.getWorkflowFailureStatisticOp().getItermAndMsgs().isEmpty()) {
            statisticOp.getWorkflowFailureStatisticOp().getItermAndMsgs().forEach(item -> {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.WORKFLOW)
                        .source_id(item.getKey())
                        .target_id("0")
                        .status(InstanceMappingSheetProperties.Status.FAILED.getCode())
                        .inner_success_count(null)
                        .detail(item.getValue())
                        .build().getValuesForSR());
            });
        }

        // 节点先按照实际转换的来一对一
        if (statisticOp.getNodeMappings() != null && !statisticOp.getNodeMappings().isEmpty()) {
            // Real node mappings take priority: each pair writes its actual source and target node
            // ids with a null detail. For example, mappings [a→b] plus success list [a] give one
            // row a→b, and the success list is ignored.
            for (StatisticOp.NodeMapping nodeMapping : statisticOp.getNodeMappings()) {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.NODE)
                        .source_id(nodeMapping.getSrcNodeId())
                        .target_id(nodeMapping.getTgtNodeId())
                        .status(InstanceMappingSheetProperties.Status.SUCCESS.getCode())
                        .inner_success_count(null)
                        .detail(null)
                        .build().getValuesForSR());
            }
        } else if (statisticOp.getWorkflowNodeSuccessStatisticOp() != null && statisticOp.getWorkflowNodeSuccessStatisticOp().getItermAndMsgs() != null && !statisticOp.getWorkflowNodeSuccessStatisticOp().getItermAndMsgs().isEmpty()) {
            // Fallback used only when there are no node mappings: each successful node maps its
            // key to itself, as workflows do.
            statisticOp.getWorkflowNodeSuccessStatisticOp().getItermAndMsgs().forEach(item -> {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.NODE)
                        .source_id(item.getKey())
                        .target_id(item.getKey())
                        .status(InstanceMappingSheetProperties.Status.SUCCESS.getCode())
                        .inner_success_count(null)
                        .detail(item.getValue())
                        .build().getValuesForSR());
            });
        }

        // Node failures sit outside the if/else, so they are appended whichever node branch ran
        // above.
        if (statisticOp.getWorkflowNodeFailureStatisticOp() != null && statisticOp.getWorkflowNodeFailureStatisticOp().getItermAndMsgs() != null && !statisticOp.getWorkflowNodeFailureStatisticOp().getItermAndMsgs().isEmpty()) {
            statisticOp.getWorkflowNodeFailureStatisticOp().getItermAndMsgs().forEach(item -> {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.NODE)
                        .source_id(item.getKey())
                        .target_id("0")
                        .status(InstanceMappingSheetProperties.Status.FAILED.getCode())
                        .inner_success_count(null)
                        .detail(item.getValue())
                        .build().getValuesForSR());
            });
        }

        // size() > 0 is the same check as the !isEmpty() used above; UDF successes map each key to
        // itself.
        if (statisticOp.getWorkflowFunSuccessStatisticOp() != null && statisticOp.getWorkflowFunSuccessStatisticOp().getItermAndMsgs() != null && statisticOp.getWorkflowFunSuccessStatisticOp().getItermAndMsgs().size() > 0) {
            statisticOp.getWorkflowFunSuccessStatisticOp().getItermAndMsgs().forEach(item -> {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.UDF)
                        .source_id(item.getKey())
                        .target_id(item.getKey())
                        .status(InstanceMappingSheetProperties.Status.SUCCESS.getCode())
                        .inner_success_count(null)
                        .detail(item.getValue())
                        .build().getValuesForSR());
            });
        }

        // Failed UDFs get target id "0", the same rule used for workflows and nodes.
        if (statisticOp.getWorkflowFunFailureStatisticOp() != null && statisticOp.getWorkflowFunFailureStatisticOp().getItermAndMsgs() != null && statisticOp.getWorkflowFunFailureStatisticOp().getItermAndMsgs().size() > 0) {
            statisticOp.getWorkflowFunFailureStatisticOp().getItermAndMsgs().forEach(item -> {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.UDF)
                        .source_id(item.getKey())
                        .target_id("0")
                        .status(InstanceMappingSheetProperties.Status.FAILED.getCode())
                        .inner_success_count(null)
                        .detail(item.getValue())
                        .build().getValuesForSR());
            });
        }

        // Resource successes map each key to itself with SUCCESS status.
        if (statisticOp.getWorkflowResourceSuccessStatisticOp() != null && statisticOp.getWorkflowResourceSuccessStatisticOp().getItermAndMsgs() != null && statisticOp.getWorkflowResourceSuccessStatisticOp().getItermAndMsgs().size() > 0) {
            statisticOp.getWorkflowResourceSuccessStatisticOp().getItermAndMsgs().forEach(item -> {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.RESOURCE)
                        .source_id(item.getKey())
                        .target_id(item.getKey())
                        .status(InstanceMappingSheetProperties.Status.SUCCESS.getCode())
                        .inner_success_count(null)
                        .detail(item.getValue())
                        .build().getValuesForSR());
            });
        }

        // Failed resources get target id "0" and keep their message as detail.
        if (statisticOp.getWorkflowResourceFailureStatisticOp() != null && statisticOp.getWorkflowResourceFailureStatisticOp().getItermAndMsgs() != null && statisticOp.getWorkflowResourceFailureStatisticOp().getItermAndMsgs().size() > 0) {
            statisticOp.getWorkflowResourceFailureStatisticOp().getItermAndMsgs().forEach(item -> {
                mappingSrJsonArray.add(InstanceMappingSheetProperties.builder().tenant_id(bwmSaasConfiguration.getMeta().getTenantUuid())
                        .instance_id(bwmSaasConfiguration.getMeta().getInstanceUuid())
                        .mapping_type(InstanceMappingSheetProperties.MappingType.RESOURCE)
                        .source_id(item.getKey())
                        .target_id("0")
                        .status(InstanceMappingSheetProperties.Status.FAILED.getCode())
                        .inner_success_count(null)
                        .detail(item.getValue())
                        .build().getValuesForSR());
            });
        }

        // All rows go out in one write after every section is built, so a failure partway through
        // building leaves any earlier file unchanged, and an IOException is only logged.
        try {
            FileUtils.write(new File(mappingSrFilePath), mappingSrJsonArray.toJSONString(JSONWriter.Feature.WriteMapNullValue, JSONWriter.Feature.WriteNullListAsEmpty), charset);
        } catch (IOException e) {
            log.error("writeMigrationSrResultMappingFile error", e);
        }
    }
}
