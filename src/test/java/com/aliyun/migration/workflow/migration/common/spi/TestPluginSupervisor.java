/*
 * Provides the class-path supervisor that the registry tests discover; its register() maps three
 * keywords to stub reader, writer and converter classes by name. The stubs do no work: init
 * returns the same object and every other method returns null or nothing, so only their types
 * matter. TestConverter also serves as the parent of converters generated or declared in
 * PluginRegistryTest.
 */
package com.aliyun.migration.workflow.migration.common.spi;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.api.plugin.Writer;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.List;

/**
 * A supervisor listed in the tests' META-INF/services, registering one plugin of each kind.
 */
public class TestPluginSupervisor implements BwmPluginRegisterSupervisor {

    @Override
    public String keyword() {
        // This is the supervisor's own keyword; the plugin keywords it registers are the three
        // below.
        return "test";
    }

    @Override
    public void register() {
        // getName gives the binary name, with a $ before the nested class
        // (TestPluginSupervisor$TestReader). The source code generated in PluginRegistryTest
        // instead needs the dotted canonical name.
        BwmPluginRegisterSupervisor.register("testReader", TestReader.class.getName());
        BwmPluginRegisterSupervisor.register("testWriter", TestWriter.class.getName());
        BwmPluginRegisterSupervisor.register("testConverter", TestConverter.class.getName());
    }

    public static class TestReader implements Reader {
        /**
         * Returning this means a caller that chains on init keeps working with the same stub.
         */
        public Reader init(TaskContext taskContext) { return this; }
        public WorkflowProjectPackage read() { return null; }
        public Workflow read(String workflowId) { return null; }
        public WorkflowProject getWorkflowProject() { return null; }
        public List<Workflow> getWorkflowList() { return null; }
        public List<WorkflowNode> getNodes() { return null; }
        public List<WorkflowFileResource> getFiles() { return null; }
        public List<WorkflowFunctionResource> getFunctions() { return null; }
        public List<WorkflowProject> getProjectList() { return null; }
        public StatisticOp makeStatisticOp() { return null; }
        public String export() { return null; }
        public void close() { }
    }

    public static class TestWriter implements Writer {
        public Writer init(TaskContext taskContext) { return this; }
        public String write() { return null; }
        public StatisticOp makeXlxStatisticOp() { return null; }
        public String export() { return null; }
        public void close() { }
    }

    /**
     * Generated ExtConverter classes in other packages extend this class, so it has to stay
     * public, static and open to subclassing.
     */
    public static class TestConverter implements Converter {
        public Converter init(TaskContext taskContext) { return this; }
        public WorkflowProjectPackage convert() { return null; }
        public StatisticOp makeXlxStatisticOp() { return null; }
        public String export() { return null; }
        public void close() { }
    }
}
