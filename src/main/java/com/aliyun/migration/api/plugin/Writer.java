package com.aliyun.migration.api.plugin;

import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;

/**
 * A writer creates a package's workflows in the target service. A host calls init, write, makeXlxStatisticOp,
 * export, close.
 */
public interface Writer {

    Writer init(TaskContext taskContext);

    String write();

    StatisticOp makeXlxStatisticOp();

    String export();

    void close();
}
