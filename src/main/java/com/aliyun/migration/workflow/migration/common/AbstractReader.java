/*
 * Base reader that gives empty defaults for the Reader queries and adds configuration helpers.
 * Some helpers read datasource properties, and others read the JSON bwm configuration from the
 * task context. Workflows are filtered by white or black list, and export refreshes identifiers,
 * optionally writes a snapshot file, delegates to AbstractPlugin.export and removes the unzipped
 * source directory. makeStatisticOp stores its statistics in the context, and the plugin export
 * writes whatever statistics are stored there. So export only includes them if makeStatisticOp has
 * already run.
 */
package com.aliyun.migration.workflow.migration.common;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageSrSnapshotFileOperator;
import com.aliyun.migration.workflow.migration.common.utils.BwmRegexUtil;
import com.aliyun.migrationx.common.context.TransformerContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReader extends AbstractPlugin implements Reader {

    private static final Logger log = LoggerFactory.getLogger(AbstractReader.class);



    /**
     * These query defaults return null, except getProjectList, which returns an immutable empty
     * list; callers going through the base class must handle null.
     */
    @Override
    public Workflow read(String workflowId) {
        return null;
    }

    @Override
    public WorkflowProject getWorkflowProject() {
        return null;
    }

    @Override
    public List<Workflow> getWorkflowList() {
        return null;
    }

    @Override
    public List<WorkflowNode> getNodes() {
        return null;
    }

    @Override
    public List<WorkflowFileResource> getFiles() {
        return null;
    }

    @Override
    public List<WorkflowFunctionResource> getFunctions() {
        return null;
    }

    @Override
    public List<WorkflowProject> getProjectList() {
        return List.of();
    }

    @Override
    public void close() {
        TransformerContext.clear();
    }


    /**
     * Copies the source and export paths from the reader datasource properties into the context; a
     * blank or absent property leaves the context value as it was. The properties map must be
     * non-null.
     */
    protected void optimalizeReader() {
        Datasource readerDatasource = taskContext.getReaderDatasource();
        Map<String, String> properties = readerDatasource.getProperties();
        // 指定任务包路径
        String sourceFilePath = properties.get("source-file-path");
        if (StringUtils.isNoneBlank(sourceFilePath)) {
            taskContext.setSourceFilePackage(sourceFilePath);
        }
        // 导出任务包路径
        String outFilePath = properties.get("export-file-path");
        if (StringUtils.isNotBlank(outFilePath)) {
            taskContext.setTargetFilePackage(outFilePath);
        }
    }

    /**
     * The operator type is derived only when none is set yet. A null properties map or a missing
     * "operator" key falls back to the name of AUTO.
     */
    protected void supplyDataSourceOperatorType(Datasource scheduleDataSource) {
        Map<String, String> connectionMap = scheduleDataSource.getProperties();
        if (Objects.isNull(scheduleDataSource.getOperaterType())) {
            String operatorTypeSt = Optional.ofNullable(connectionMap).orElse(new HashMap<>())
                    .getOrDefault("operator", Datasource.OperaterType.AUTO.name());
            Datasource.OperaterType operaterType = Datasource.OperaterType.of(operatorTypeSt);
            scheduleDataSource.setOperaterType(operaterType);
        }

    }


   /**
    * Filters rather than sorts, keeping the original order, and replaces the package's workflow
    * list with the result. A non-empty white list wins outright, and the black list is then
    * ignored. For example, white "a,b" and black "a" keep both a and b.
    */
   public void workflowListSort() {
       List<String> workflowWhiteList = getWorkflowWhiteList();
       if (!workflowWhiteList.isEmpty()) {

           List<Workflow> workflowList = new ArrayList<>();
           for (Workflow wf : taskContext.getWorkflowProjectPackage().getWorkflowList()) {
               if (isWorkflowInList(workflowWhiteList, wf)) {
                   workflowList.add(wf);
               }
           }
           taskContext.getWorkflowProjectPackage().setWorkflowList(workflowList);

           if (workflowList.isEmpty()) {
               log.warn("经过白名单筛选后，workflow集为空，请检查配置是否正确");
           }
           return;
       }
        List<String> workflowBlackList = getWorkflowBlackList();
        if (!workflowBlackList.isEmpty()) {
            List<Workflow> workflowList = new ArrayList<>();
            for (Workflow wf : taskContext.getWorkflowProjectPackage().getWorkflowList()) {
                if (isWorkflowInList(workflowBlackList, wf)) {
                    continue;
                }
                workflowList.add(wf);
            }
            taskContext.getWorkflowProjectPackage().setWorkflowList(workflowList);

            if (workflowList.isEmpty()) {
                log.warn("经过黑名单筛选后，workflow集为空，请检查配置是否正确");
            }
        }

    }

    public List<String> getWorkflowBlackList() {
        // Returns an empty list when the configuration is absent or lacks the key. Otherwise it
        // splits on commas and trims each entry, so " wf1 , wf2" gives ["wf1", "wf2"] and "a,,b"
        // keeps an empty entry between them.
        JSONObject conf = JSONObject.parseObject(taskContext.getBwmConfiguration());
        if (conf == null || !conf.containsKey("workflow.black.list")) {
            return Collections.emptyList();
        }
        List<String> workflowBlackList = new ArrayList<>();

        Arrays.stream(conf.getString("workflow.black.list").split(",")).toList().forEach(workflowStr -> {
            workflowBlackList.add(workflowStr.trim());
        });
        return workflowBlackList;
    }

    public List<String> getWorkflowWhiteList() {
        JSONObject conf = JSONObject.parseObject(taskContext.getBwmConfiguration());
        if (conf == null || !conf.containsKey("workflow.white.list")) {
            return Collections.emptyList();
        }
        List<String> workflowWhiteList = new ArrayList<>();
        Arrays.stream(conf.getString("workflow.white.list").split(",")).toList().forEach(workflowStr -> {
            workflowWhiteList.add(workflowStr.trim());
        });
        return workflowWhiteList;
    }

    /**
     * Matches in a fixed order: exact id, then exact name, then each entry passed to
     * BwmRegexUtil.match against the name. Ids are only compared exactly, and a workflow with a
     * null name can match by id alone.
     */
    public boolean isWorkflowInList(List<String> workflowList, Workflow wf) {
        if (workflowList == null || workflowList.isEmpty()) {
            return false;
        }

        if (wf.getWorkflowId() != null && workflowList.contains(wf.getWorkflowId())) {
            return true;
        }
        if (wf.getWorkflowName() != null && workflowList.contains(wf.getWorkflowName())) {
            return true;
        }

        // 按正则匹配工作流名称
        if (wf.getWorkflowName() != null) {
            for (String entry : workflowList) {
                if (BwmRegexUtil.match(entry, wf.getWorkflowName())) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public String export() {
        // Both packages are refreshed first, so the snapshot and the written package carry filled
        // identifiers.
        freshPackageBasicInfo(taskContext.getWorkflowProjectPackage());
        freshPackageBasicInfo(taskContext.getTargetWorkflowProjectPackage());
        // The snapshot is written only when a SaaS configuration exists, with the same
        // target-first choice as the file export.
        if (taskContext.getSaasConfiguration() != null) {
            if (taskContext.getTargetWorkflowProjectPackage() != null) {
                BwmPackageSrSnapshotFileOperator.writeDiscoverySrSnapshotFile(taskContext.getTargetWorkflowProjectPackage(),
                        JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class));
            } else {
                BwmPackageSrSnapshotFileOperator.writeDiscoverySrSnapshotFile(taskContext.getWorkflowProjectPackage(),
                        JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class));
            }
        }
        String export = super.export();
        String sourceFilePath = taskContext.getReaderDatasource().getProperties().get("source-file-path");
        // 源路径为 zip 时，删除去掉 .zip 后缀的同名路径
        if (sourceFilePath != null && sourceFilePath.endsWith(".zip")) {
            sourceFilePath = sourceFilePath.substring(0, sourceFilePath.length() - 4);
            File sourceFile = new File(sourceFilePath);
            if (sourceFile.exists()) {
                try {
                    FileUtils.forceDelete(sourceFile);
                } catch (Exception e) {
                    log.error("delete.source.file.error", e);
                }
            }
        }
        return export;
    }

    @Override
    public StatisticOp makeStatisticOp() {
        // The target package is preferred. Storing the result in the context is what lets the
        // plugin export write it into the package files.
        WorkflowProjectPackage pkg;
        if (taskContext.getTargetWorkflowProjectPackage() != null) {
            pkg = taskContext.getTargetWorkflowProjectPackage();
        } else {
            pkg = taskContext.getWorkflowProjectPackage();
        }
        StatisticOp statisticOp = super.makeXlxStatisticOp(pkg);
        taskContext.setLocalXlsStatisticOp(statisticOp);
        return statisticOp;
    }

}
