package com.aliyun.migration.api.constant.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The entities of the statistics workbook and of the snapshot files, and the constants shared by their writers.
 */
public class StatisticsReportConstant {

    /**
     * Joins the values of one row into the key it is counted under, and splits it back into cells.
     */
    public static final String SPILT_DELIMITER = "@#@";

    /**
     * Font colour (an IndexedColors name) of the columns whose edits are applied back to the package.
     */
    public static final String CAN_MODIFY_COLOR = "BLUE";

    public static final String DEFAULT_COLOR = "BLACK";

    /**
     * Key in a node's customProperties of the raw scheduling parameters found in its script.
     */
    public static final String RAW_SCRIPT_PARAMS = "rawScriptParams";

    /**
     * One sheet of the workbook (when for Excel, in this order) and one snapshot table (the name in lower case).
     */
    public enum StatisticEntity {
        WORKFLOW_PROJECT(WorkflowProjectSheetProperties.WorkflowProjectSheetColumn.values(), null, false),
        WORKFLOW(WorkflowSheetProperties.WorkflowSheetColumn.values(), "workflowTotalStatisticOp", true),
        WORKFLOW_NODE(WorkflowNodeSheetProperties.WorkflowNodeSheetColumn.values(), "workflowNodeTotalStatisticOp", true),
        WORKFLOW_RELATION(WorkflowRelationSheetProperties.WorkflowRelationSheetColumn.values(), null, false),
        WORKFLOW_FILE_RESOURCE(WorkflowResourceSheetProperties.WorkflowResourceSheetColumn.values(), "workflowResourceTotalStatisticOp", true),
        WORKFLOW_FUNCTION_RESOURCE(WorkflowFunctionSheetProperties.WorkflowFunctionSheetColumn.values(), "workflowFunTotalStatisticOp", true),
        WORKFLOW_DATASOURCE(WorkflowDatasourceSheetProperties.WorkflowDatasourceSheetColumn.values(), "workflowDataSocTotalStatisticOp", true),
        WORKFLOW_TRIGGER(WorkflowTriggerSheetProperties.WorkflowTriggerSheetColumn.values(), null, false);

        private final SheetColumn[] columns;

        /**
         * The @NameInMap name of the StatisticOp counter that holds this sheet's rows.
         */
        private final String statisticOpName;

        private final Boolean isForExcel;

        StatisticEntity(SheetColumn[] columns, String statisticOpName, Boolean isForExcel) {
            this.columns = columns;
            this.statisticOpName = statisticOpName;
            this.isForExcel = isForExcel;
        }

        public String getHeader() {
            return Arrays.stream(columns).map(SheetColumn::getHeader).collect(Collectors.joining(SPILT_DELIMITER));
        }

        public List<Boolean> getColumnsCanModify() {
            return Arrays.stream(columns).map(SheetColumn::isCanModify).collect(Collectors.toList());
        }

        public String getStatisticOpName() {
            return statisticOpName;
        }

        public Boolean getIsForExcel() {
            return isForExcel;
        }
    }
}
