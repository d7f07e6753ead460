package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses DataworksConverter unchanged. init and convert only delegate to the parent, and
 * getConvertFactory returns the library's factory here as well.
 */
public class DataworksFlowSpecConverter extends DataworksConverter {

    private static final Logger log = LoggerFactory.getLogger(DataworksFlowSpecConverter.class);

    @Override
    public AbstractConvertFactory getConvertFactory() {
        return new AbstractConvertFactory();
    }

    @Override
    public Converter init(TaskContext taskContext) throws IOException {
        return super.init(taskContext);
    }

    @Override
    public WorkflowProjectPackage convert() {
        return super.convert();
    }

}
