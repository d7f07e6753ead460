package com.aliyun.migration.api.context;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

import lombok.Data;

/**
 * What a host hands to each plugin of a task: the data sources, the configurations, the packages read and converted,
 * their file paths and the statistics gathered.
 */
@Data
public class TaskContext {

    private String taskId;

    private Datasource readerDatasource;

    private Datasource writerDatasource;

    /**
     * The task configuration JSON.
     */
    private String bwmConfiguration;

    /**
     * The run configuration JSON of a hosted run, or null.
     */
    private String saasConfiguration;

    private Boolean isUserMx = false;

    private Boolean isUserDataWorksFlowSpec = false;

    private String sourceFilePackage;

    private String targetFilePackage;

    private WorkflowProjectPackage workflowProjectPackage;

    private WorkflowProjectPackage targetWorkflowProjectPackage;

    private StatisticOp statisticOp = new StatisticOp();

    private StatisticOp localXlsStatisticOp;
}
