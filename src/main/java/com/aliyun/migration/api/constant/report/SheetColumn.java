package com.aliyun.migration.api.constant.report;

import com.google.common.base.CaseFormat;

/**
 * A column of a report sheet, implemented by the column enums of the sheet property classes. The enum name in lower
 * case is the column's key in a snapshot row; its camel-case form is the column's header in the workbook.
 */
public interface SheetColumn {

    String name();

    /**
     * Whether an edit of this column in the workbook is applied back to the package.
     */
    default boolean isCanModify() {
        return false;
    }

    default String getHeader() {
        return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name());
    }
}
