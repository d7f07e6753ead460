/*
 * Runs one conversion end to end as a host would. It copies the input folder into a temporary
 * directory and registers the plugins. It then builds a TaskContext whose reader points at the
 * copy and whose writer points at the zip. Finally it calls the converter's init, convert,
 * makeXlxStatisticOp, export and close in that order and prints the counters the converter filled.
 */
package com.aliyun.migration.workflow.migration.common.example;

import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.workflow.migration.common.spi.PluginHandler;
import com.aliyun.migration.workflow.migration.common.spi.RegisterOperator;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Plays the host's part once: registers the plugins, takes the converter registered under "default" and converts a
 * package folder (first argument, else example/package) into a zip (second argument, else target/example/converted.zip)
 * with a filter rule and a parameter map. The converter's export deletes the folder it read, so it reads a copy.
 */
public class ConvertExample {

    /**
     * Everything sits under "self": one filter rule of type black on the node name tmp_check, and
     * a param.map giving bizdate a date expression.
     */
    private static final String CONFIGURATION = "{\"self\": {"
            + "\"filter.rule\": [{\"element\": \"node\", \"type\": \"black\", \"field\": \"name\", \"value\": \"tmp_check\"}],"
            + "\"param.map\": {\"bizdate\": \"$[yyyymmdd-1]\"}}}";

    public static void main(String[] args) throws Exception {
        File packageFolder = new File(args.length > 0 ? args[0] : "example/package");
        // This is resolved against the current directory here, so the writer datasource gets an
        // absolute path.
        File outputZip = new File(args.length > 1 ? args[1] : "target/example/converted.zip").getAbsoluteFile();
        File packageCopy = Files.createTempDirectory("example-package").toFile();
        FileUtils.copyDirectory(packageFolder, packageCopy);
        // The zip's parent folders are created up front so the export has a folder to write into.
        FileUtils.forceMkdirParent(outputZip);

        // Registration has to come before getConverter, which looks up the keyword that
        // ExamplePluginRegisterSupervisor registers.
        RegisterOperator.doRegister();
        Converter converter = PluginHandler.getConverter(ExamplePluginRegisterSupervisor.CONVERTER_KEYWORD);

        TaskContext taskContext = new TaskContext();
        // Each datasource carries a single property: the reader gets the copy under
        // export-file-path, and the writer gets the zip under source-file-path.
        taskContext.setReaderDatasource(datasource("export-file-path", packageCopy.getPath()));
        taskContext.setWriterDatasource(datasource("source-file-path", outputZip.getPath()));
        taskContext.setBwmConfiguration(CONFIGURATION);

        // Statistics are built after convert and before export. Export returns the path of the
        // written package, which is printed below.
        converter.init(taskContext);
        converter.convert();
        converter.makeXlxStatisticOp();
        String zip = converter.export();
        converter.close();

        // The counters are AtomicInteger holders that the converter filled in this same
        // TaskContext.
        StatisticOp statistics = taskContext.getStatisticOp();
        System.out.println("package: " + zip);
        System.out.printf("workflows: %s total, %s converted, %s failed%n",
                statistics.getWorkflowTotalStatisticOp().getAtomicInteger(),
                statistics.getWorkflowSuccessStatisticOp().getAtomicInteger(),
                statistics.getWorkflowFailureStatisticOp().getAtomicInteger());
        System.out.printf("nodes: %s total, %s converted, %s failed%n",
                statistics.getWorkflowNodeTotalStatisticOp().getAtomicInteger(),
                statistics.getWorkflowNodeSuccessStatisticOp().getAtomicInteger(),
                statistics.getWorkflowNodeFailureStatisticOp().getAtomicInteger());
        System.out.println("node types: " + taskContext.getLocalXlsStatisticOp().nodeTypeStatistic);
    }

    /**
     * Only the properties map is set; name, type, version and operaterType stay null.
     */
    private static Datasource datasource(String key, String path) {
        Map<String, String> properties = new HashMap<>();
        properties.put(key, path);
        Datasource datasource = new Datasource();
        datasource.setProperties(properties);
        return datasource;
    }
}
