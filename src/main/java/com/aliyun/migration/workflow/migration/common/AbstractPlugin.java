/*
 * Holds the task context shared by migration plugins and supplies the steps that finish a result
 * package: filling blank project and workflow identifiers, checking the package and building its
 * xls statistics, and writing it to disk. The context must be set through setTaskContext before
 * export or the other context-reading methods run, since they dereference it without a null check.
 * Both export and the statistics path prefer the target package over the source package. Export
 * passes the local xls statistics held in the context, which AbstractReader.makeStatisticOp stores
 * there.
 */
package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageXlsReportFileOperator;
import com.aliyun.migration.workflow.migration.common.utils.BwmPackageCheckingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPlugin {
    private static final Logger log = LoggerFactory.getLogger(AbstractPlugin.class);

    protected TaskContext taskContext;

    protected void setTaskContext(TaskContext context) {
        this.taskContext = context;
    }

    protected TaskContext getTaskContext() {
        return taskContext;
    }

    /**
     * Writes to the context's target path, or to a "temp" directory when none is set. It returns
     * the target path as stored, so it yields null both after an IOException and after a
     * successful write to "temp".
     */
    protected String export() {
        try {
            String outPath = Optional.ofNullable(taskContext.getTargetFilePackage())
                    .orElse("temp");
            // The target package wins whenever present; the source package is written only when no
            // target package exists.
            if (taskContext.getTargetWorkflowProjectPackage() != null) {
                BwmPackageFileOperator.writeFile(taskContext.getTargetWorkflowProjectPackage(),
                        taskContext.getLocalXlsStatisticOp(), new File(outPath));
            } else {
                BwmPackageFileOperator.writeFile(taskContext.getWorkflowProjectPackage(),
                        taskContext.getLocalXlsStatisticOp(), new File(outPath));
            }
        } catch (IOException e) {
            log.error("write file error", e);
            return null;
        }
        return taskContext.getTargetFilePackage();
    }
    
    /**
     * Fills only blank values and keeps non-blank ones. Project id and name go onto every
     * workflow, node, file and function, and each node's blank workflow id and name come from its
     * parent workflow. A null or empty package returns without changes.
     */
    public void freshPackageBasicInfo(WorkflowProjectPackage workflowProjectPackage) {
        if (ObjectUtils.isEmpty(workflowProjectPackage)) {
        	return;
        }
        // The package must carry a project here; if the project's own id or name is blank, the
        // blanks are copied as they are.
        WorkflowProject workflowProject = workflowProjectPackage.getWorkflowProject();
        String projectName = workflowProject.getName();
        String projectId = workflowProject.getProjectId();
        if (CollectionUtils.isNotEmpty(workflowProjectPackage.getWorkflowList())) {
        	workflowProjectPackage.getWorkflowList().forEach(
                workflow -> {
                    if (StringUtils.isBlank(workflow.getProjectId())) {
                        workflow.setProjectId(projectId);
                    }
                    if (StringUtils.isBlank(workflow.getProjectName())) {
                        workflow.setProjectName(projectName);
                    }
                    if (CollectionUtils.isNotEmpty(workflow.getWorkflowNodes())) {
                        workflow.getWorkflowNodes().forEach(node -> {
                            if (StringUtils.isBlank(node.getProjectId())) {
                                node.setProjectId(projectId);
                            }
                            if (StringUtils.isBlank(node.getProjectName())) {
                                node.setProjectName(projectName);
                            }

                            if (StringUtils.isBlank(node.getWorkflowId())) {
                                // Runs after the workflow's own project fields were filled, but
                                // the workflow id and name themselves are copied unchanged and may
                                // be blank.
                                node.setWorkflowId(workflow.getWorkflowId());
                            }
                            if (StringUtils.isBlank(node.getWorkflowName())) {
                                node.setWorkflowName(workflow.getWorkflowName());
                            }
                        });
                    }
                });
        }
        if (CollectionUtils.isNotEmpty(workflowProjectPackage.getFiles())) {
        	workflowProjectPackage.getFiles().forEach(file -> {
        		if (StringUtils.isBlank(file.getProjectId())) {
        			file.setProjectId(projectId);
        		}
        	});
        }
        if (CollectionUtils.isNotEmpty(workflowProjectPackage.getFunctions())) {
        	workflowProjectPackage.getFunctions().forEach(function -> {
        		if (StringUtils.isBlank(function.getProjectId())) {
        			function.setProjectId(projectId);
        		}
        	});
        }
    }

    protected WorkflowProjectPackage getWorkflowPackage() {
        // The base class supplies no package.
        return null;
    }

    /**
     * The checking results are only logged; the returned statistics come from the xls report
     * operator for the same package.
     */
    public StatisticOp makeXlxStatisticOp(WorkflowProjectPackage pkg) {
        log.info("结果包内容检查：");
        BwmPackageCheckingUtil bwmPackageCheckingUtil = new BwmPackageCheckingUtil(pkg);
        bwmPackageCheckingUtil.oneClickChecking();
        bwmPackageCheckingUtil.logCheckingReport();
        return BwmPackageXlsReportFileOperator.makeStatisticOp(pkg);
    }
}
