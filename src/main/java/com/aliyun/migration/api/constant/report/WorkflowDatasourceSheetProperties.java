/*
 * Turns one data source into a three-column row of id, name and type, in that cell order, for both
 * the workbook and the snapshot.
 */
package com.aliyun.migration.api.constant.report;

import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;

/**
 * A row of the WORKFLOW_DATASOURCE sheet: one data source (its connection properties are left out).
 */
public class WorkflowDatasourceSheetProperties extends AbstractSheetProperties<WorkflowDatasourceSheetProperties.WorkflowDatasourceSheetColumn> {

    public WorkflowDatasourceSheetProperties() {
        super(WorkflowDatasourceSheetColumn.class);
    }

    public void setPropertyValue(WorkflowDatasource datasource) {
        // One object is reused for every data source, so the previous row is cleared first;
        // otherwise a column left unset now would keep the last source's value.
        clearValues();
        setPropertyValue(WorkflowDatasourceSheetColumn.DATASOURCE_ID, datasource.getDatasourceId());
        setPropertyValue(WorkflowDatasourceSheetColumn.NAME, datasource.getName());
        setPropertyValue(WorkflowDatasourceSheetColumn.TYPE, datasource.getType());
    }

    public enum WorkflowDatasourceSheetColumn implements SheetColumn {
        DATASOURCE_ID,
        NAME,
        TYPE
    }
}
