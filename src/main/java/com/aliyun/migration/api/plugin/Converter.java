package com.aliyun.migration.api.plugin;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;

import java.io.IOException;

/**
 * A converter turns a package into the target service's form. A host calls init, convert, makeXlxStatisticOp,
 * export, close.
 */
public interface Converter {

    Converter init(TaskContext taskContext) throws IOException;

    WorkflowProjectPackage convert();

    StatisticOp makeXlxStatisticOp();

    String export();

    void close();
}
