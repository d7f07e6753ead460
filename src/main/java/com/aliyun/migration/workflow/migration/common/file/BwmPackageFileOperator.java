/*
 * Turns a WorkflowProjectPackage into a zipped folder tree and reads such a zip or folder back
 * into a package. Export goes writeFile → exportPackageMainPart. That step first assigns every
 * node a script path with buildNodeScriptSavePath, then copies resource files to paths from
 * buildFileResourceSavePath, writes node scripts with workflowNodeScriptDealing, and splits each
 * workflow into separate JSON files. Export changes the package in place: node scripts and
 * RawScript values become null and resource paths are rewritten. Import goes through readFile,
 * which finds the "data" folder, parses the project-level JSON and then every workflow folder, and
 * turns stored relative paths into absolute ones so a read package can be exported again.
 */
package com.aliyun.migration.workflow.migration.common.file;

import com.aliyun.dataworks.migrationx.transformer.dataworks.transformer.DataWorksTransformerConfig;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.BwmCommonConstant;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmScriptNodeUtil;
import com.aliyun.migration.workflow.migration.common.utils.ZipFileUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件操作类
 */
public class BwmPackageFileOperator {
    private static final Logger log = LoggerFactory.getLogger(BwmPackageFileOperator.class);

    /**
     * Every text read and write in this class uses this charset, so scripts and JSON must be UTF-8
     * on both export and import.
     */
    private static Charset charset = Charset.forName("UTF-8");

    /**
     * Builds the package in a staging folder named ".tmp" beside the target, adds the statistics
     * spreadsheet from localXlsStatisticOp, zips the folder into targetPackageFile, then deletes
     * it. The staging name is fixed, so two exports into the same parent directory must not run at
     * the same time.
     */
    public static String writeFile(WorkflowProjectPackage workflowProjectPackage, StatisticOp localXlsStatisticOp, File targetPackageFile) throws IOException {
        // If targetPackageFile has no parent, java.io.File treats the null parent as absent, and
        // ".tmp" resolves against the working directory.
        File targetTmp = new File(targetPackageFile.getParentFile(), ".tmp");
        // The target file name is passed so the single top folder inside the zip is named after
        // it, without its extension.
        exportPackageMainPart(workflowProjectPackage, targetTmp, targetPackageFile.getName());
        //write statistic file.
        BwmPackageXlsReportFileOperator.writeStatisticOp(localXlsStatisticOp, targetTmp);
        //zip file
        ZipFileUtil.zipDir(targetTmp, targetPackageFile);
        log.info("zipped file: {}", targetPackageFile);
        //删除包原始文件夹
        FileUtils.deleteDirectory(targetTmp);
        return targetPackageFile.getPath();
    }

    /**
     * Same flow as the overload above, but with no statistics spreadsheet in the zip.
     */
    public static String writeFile(WorkflowProjectPackage workflowProjectPackage, File targetPackageFile) throws IOException {
        File targetTmp = new File(targetPackageFile.getParentFile(), ".tmp");
        exportPackageMainPart(workflowProjectPackage, targetTmp, targetPackageFile.getName());
        //zip file
        ZipFileUtil.zipDir(targetTmp, targetPackageFile);
        log.info("zipped file: {}", targetPackageFile);
        //删除包原始文件夹
        FileUtils.deleteDirectory(targetTmp);
        return targetPackageFile.getPath();
    }

    /**
     * Writes the unzipped layout targetTmp/<name>/data/project/ holding project.json,
     * datasource.json, files.json, script/ and workflow/<name#id>/. Every path stored in the JSON
     * starts with "data/" and is relative to targetTmp/<name>.
     */
    public static void exportPackageMainPart(WorkflowProjectPackage workflowProjectPackage, File targetTmp, String targetDirName) throws IOException {

        // Clears leftovers from an earlier or failed export so stale files do not end up in the
        // new zip.
        if (targetTmp.exists()) {
            FileUtils.deleteDirectory(targetTmp);
        }

        String filenameWithoutFileType = targetDirName;
        // Only the last extension is cut: "pkg.v1.zip" gives "pkg.v1", and a name with no dot is
        // used unchanged.
        if (targetDirName.lastIndexOf('.') != -1) {
            filenameWithoutFileType = targetDirName.substring(0, targetDirName.lastIndexOf('.'));
        }

        // targetRootDir is the base against which every package-relative path (node scriptPath,
        // resource path) is resolved while writing.
        File targetRootDir = new File(targetTmp, filenameWithoutFileType);
        File targetProjectDir = new File(targetTmp, filenameWithoutFileType + "/data/project");

        FileUtils.forceMkdir(targetProjectDir);

        //project ready
        writeProject(workflowProjectPackage.getWorkflowProject(), new File(targetProjectDir, "project.json"));

        //datasource ready
        writeDatasource(workflowProjectPackage.getDatasources(), new File(targetProjectDir, "datasource.json"));

        //script ready
        File projectScriptDir = new File(targetProjectDir, "script");
        FileUtils.forceMkdir(projectScriptDir);
        // Must run before workflowNodeScriptDealing below, because that method writes scripts only
        // for nodes whose scriptPath is set here.
        buildNodeScriptSavePath(workflowProjectPackage);

        if (workflowProjectPackage.getFiles() != null) {
            for (WorkflowFileResource file : workflowProjectPackage.getFiles()) {
                //RawScript 存在时,直接写入目标文件
                if (file.getCustomProperties() != null && file.getCustomProperties().containsKey("RawScript")) {
                    FileUtils.writeStringToFile(new File(targetRootDir, file.getPath()), file.getCustomProperties().get("RawScript").toString(), charset);
                    file.getCustomProperties().put("RawScript", null);
                } else {
                    // The path is first tried as given (absolute, or relative to the working
                    // directory), then relative to the package's filePath, which readFile sets to
                    // the project folder.
                    File sourceFile = new File(file.getPath());
                    if (!sourceFile.exists()) {
                        //找不到时按包路径下的相对路径查找
                        sourceFile = new File(workflowProjectPackage.getFilePath(), file.getPath());
                    }
                    if (!sourceFile.exists()) {
                        // A missing source is logged and skipped. The resource still goes into
                        // files.json with its old, unrewritten path.
                        log.warn("\u539f\u6587\u4ef6\u4e22\u5931\uff0c\u65e0\u6cd5\u8f6c\u79fb\u6587\u4ef6\uff1a{}", file.getPath());
                        continue;
                    }
                    // For example, folder "a/b" and name "x.jar" give
                    // "data/project/resource/a/b/x.jar".
                    String newPath = buildFileResourceSavePath(file);
                    // A directory resource is only recreated as an empty folder here; its contents
                    // are not copied.
                    if (sourceFile.isFile())
                        FileUtils.copyFile(sourceFile, new File(targetRootDir, newPath));
                    else
                        FileUtils.forceMkdir(new File(targetRootDir, newPath));
                    // The path becomes package-relative; readFile later prefixes it with the
                    // package root's absolute path.
                    file.setPath(newPath);
                }
            }
            // Written after the loop so the JSON holds the rewritten paths and the nulled
            // RawScript values.
            writeFileResource(workflowProjectPackage.getFiles(), new File(targetProjectDir, "files.json"));
        }
        //workflow ready
        File targetWorkflowDirFile = new File(targetProjectDir.getPath(), "workflow");
        FileUtils.forceMkdir(targetWorkflowDirFile);

        // Each workflow gets a folder named "<workflowName>#<workflowId>" with "/" replaced by
        // "_", e.g. "a/b" and "7" give "a_b#7". The same name is rebuilt in
        // buildNodeScriptSavePath and buildFileResourceSavePath(file, workflow), and the three
        // must match.
        for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
            File workflowDir = new File(targetWorkflowDirFile,
                    Optional.ofNullable((workflow.getWorkflowName() + "#" + workflow.getWorkflowId()).replaceAll("/", "_")).orElse(UUID.randomUUID().toString()));
            FileUtils.forceMkdir(workflowDir);

            // Writes the scripts out and nulls them on the nodes before nodeSpec.json is
            // serialized, so that file holds scriptPath rather than the script text.
            workflowNodeScriptDealing(workflow, targetRootDir, projectScriptDir);

            File targetWorkflowFile = new File(workflowDir, "workflow.json");
            // The deep copy lets the nested lists be nulled for workflow.json without touching the
            // original; those lists go to their own files below.
            Workflow wf = BwmJsonUtil.deepCopy(workflow, Workflow.class);
            wf.setWorkflowNodes(null);
            wf.setNodeRelations(null);
            wf.setTriggers(null);
            wf.setFiles(null);
            wf.setFunctions(null);
            FileUtils.writeStringToFile(targetWorkflowFile, BwmJsonUtil.toJsonString(wf), charset);
            File nodeSpecFile = new File(workflowDir, "nodeSpec.json");
            // Serializes the original node list, whose scripts were just cleared by
            // workflowNodeScriptDealing.
            FileUtils.writeStringToFile(nodeSpecFile, BwmJsonUtil.toJsonString(workflow.getWorkflowNodes()), charset);
            File nodeRelationFile = new File(workflowDir, "nodeRelationSpec.json");
            FileUtils.writeStringToFile(nodeRelationFile, BwmJsonUtil.toJsonString(workflow.getNodeRelations()), charset);
            // Trigger, function and file lists are written only when non-null; readFile reads a
            // missing file as an empty JSON array.
            if (Objects.nonNull(workflow.getTriggers())) {
                File triggerFile = new File(workflowDir, "trigger.json");
                FileUtils.writeStringToFile(triggerFile, BwmJsonUtil.toJsonString(workflow.getTriggers()), charset);
            }
            if (Objects.nonNull(workflow.getFunctions())) {
                List<WorkflowFunctionResource> functions = workflow.getFunctions();
                File funFile = new File(workflowDir, "functions.json");
                FileUtils.writeStringToFile(funFile, BwmJsonUtil.toJsonString(functions), charset);
            }
            // Workflow-level resources follow the project-level rules above, but are copied under
            // this workflow's folder instead of data/project/resource.
            if (Objects.nonNull(workflow.getFiles())) {
                List<WorkflowFileResource> files = workflow.getFiles();
                File filesFile = new File(workflowDir, "files.json");
                for (WorkflowFileResource file : files) {
                    //RawScript 存在时,直接写入目标文件
                    if (file.getCustomProperties() != null && file.getCustomProperties().containsKey("RawScript")) {
                        FileUtils.writeStringToFile(new File(targetRootDir, file.getPath()), file.getCustomProperties().get("RawScript").toString(), charset);
                        file.getCustomProperties().put("RawScript", null);
                    } else {
                        // With no RawScript and a blank path, there is nothing to copy, so the
                        // entry is logged and kept unchanged.
                        if (StringUtils.isBlank(file.getPath())) {
                            log.warn("\u672a\u83b7\u53d6\u6587\u4ef6\uff0c\u8df3\u8fc7\u8f6c\u79fb\u6587\u4ef6\u8f6c\u79fb\uff1a{}", file.getName());
                            continue;
                        }
                        File sourceFile = new File(file.getPath());
                        if (!sourceFile.exists()) {
                            //找不到时按包路径下的相对路径查找
                            sourceFile = new File(workflowProjectPackage.getFilePath(), file.getPath());
                        }
                        if (!sourceFile.exists()) {
                            log.warn("\u539f\u6587\u4ef6\u4e22\u5931\uff0c\u65e0\u6cd5\u8f6c\u79fb\u6587\u4ef6\uff1a{}", file.getPath());
                            continue;
                        }
                        // For example, workflow "wf#3", folder "lib" and name "u.py" give
                        // "data/project/workflow/wf#3/resource/lib/u.py".
                        String newPath = buildFileResourceSavePath(file, workflow);
                        if (sourceFile.isFile())
                            FileUtils.copyFile(sourceFile, new File(targetRootDir, newPath));
                        else
                            FileUtils.forceMkdir(new File(targetRootDir, newPath));
                        file.setPath(newPath);
                    }
                }
                FileUtils.writeStringToFile(filesFile, BwmJsonUtil.toJsonString(files), charset);
            }

        }
    }

    /**
     * @param workflow         工作流
     * @param targetRootDir    包的根目录
     * @param projectScriptDir 项目级别的script存放目录
     * @throws IOException
     */
    private static void workflowNodeScriptDealing(Workflow workflow, File targetRootDir, File projectScriptDir) throws IOException {
        // Writes each node's script twice: at its own scriptPath under the package root, and under
        // the project script folder, grouped by node type. SQL nodes go to "SQL/<dbType>", or to
        // "SQL/UNDEFINED" when the db type is empty.
        if (CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
            return;
        }
        for (WorkflowNode node : workflow.getWorkflowNodes()) {
            // Nodes without a scriptPath (buildNodeScriptSavePath leaves it null for a blank node
            // type) are skipped and keep their script inline in nodeSpec.json.
            if (!StringUtils.isEmpty(node.getScriptPath())) {
                File targetScriptFile = new File(targetRootDir, node.getScriptPath());
                FileUtils.writeStringToFile(targetScriptFile, node.getScript(), charset);
                File targetProjectScriptDir;
                // The type is compared ignoring case, so "sql" and "Sql" also go to the
                // SQL/<dbType> folder.
                if ((node.getNodeType().equalsIgnoreCase("SQL"))) {//sql脚本进行特殊处理
                    if (StringUtils.isEmpty(node.getDbType())) {
                        targetProjectScriptDir = new File(projectScriptDir, "SQL/UNDEFINED");
                    } else {
                        targetProjectScriptDir = new File(projectScriptDir, "SQL/" + node.getDbType());
                    }
                    if (!targetProjectScriptDir.exists()) {
                        FileUtils.forceMkdir(targetProjectScriptDir);
                    }
                    // Only the bare file name is reused. readFile matches project-level scripts by
                    // file name alone, so the name parts built in buildNodeScriptSavePath keep
                    // copies from different nodes apart.
                    targetProjectScriptDir = new File(targetProjectScriptDir, targetScriptFile.getName());
                    FileUtils.writeStringToFile(targetProjectScriptDir, node.getScript(), charset);
                } else {
                    // Non-SQL scripts are grouped in a folder named exactly as the node type
                    // string.
                    targetProjectScriptDir = new File(projectScriptDir, node.getNodeType());
                    if (!targetProjectScriptDir.exists()) {
                        FileUtils.forceMkdir(targetProjectScriptDir);
                    }
                    targetProjectScriptDir = new File(targetProjectScriptDir, targetScriptFile.getName());
                    FileUtils.writeStringToFile(targetProjectScriptDir, node.getScript(), charset);
                }
                //写完删除该节点的script
                node.setScript(null);
            }
        }
    }

    /**
     * IOException is rethrown unchecked, so a write failure here aborts the whole export. The two
     * writers below do the same.
     */
    private static void writeProject(WorkflowProject workflowProject, File targetProjectFile) {
        try {
            FileUtils.writeStringToFile(targetProjectFile, BwmJsonUtil.toJsonString(workflowProject), charset);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeDatasource(List<WorkflowDatasource> workflowDatasource, File targetDatasourceFile) {
        try {
            FileUtils.writeStringToFile(targetDatasourceFile, BwmJsonUtil.toJsonString(workflowDatasource), charset);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeFileResource(List<WorkflowFileResource> workflowFileResource, File targetFileResourceFile) {
        try {
            FileUtils.writeStringToFile(targetFileResourceFile, BwmJsonUtil.toJsonString(workflowFileResource), charset);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public static void buildNodeScriptSavePath(WorkflowProjectPackage workflowProjectPackage) {
        //为节点的脚本生成存储目录，并输出到json
        for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
            // When a workflow has no node list, the fresh empty list only lets the loops run; it
            // is not stored back.
            List<WorkflowNode> workflowNodes = Optional.ofNullable(workflow.getWorkflowNodes()).orElse(new ArrayList<>());
            workflowNodes.forEach(x -> {
                // Children are dropped from every node so the node JSON stays flat.
                x.setChildren(null);//清除子节点
            });
            for (WorkflowNode node : workflowNodes) {
                StringBuilder scriptPath = new StringBuilder();
                scriptPath.append("data").append("/")
                        .append("project").append("/")
                        .append("workflow").append("/")
                        .append((workflow.getWorkflowName() + "#" + workflow.getWorkflowId()).replaceAll("/", "_")).append("/")
                        .append("script/");
                // The extension is chosen in this order: BwmScriptNodeUtil's list, then a blank
                // type (no path), then "sql" in any case (".sql"), then specialTypeList, and
                // ".script" for everything else. A type in the first list therefore takes that
                // list's extension even if it is "sql".
                if (BwmScriptNodeUtil.nodeTypeInList(node.getNodeType())) {
                    scriptPath.append((
                                    (StringUtils.isEmpty(node.getProjectName()) ? "" : node.getProjectName() + "#") +
                                            (StringUtils.isEmpty(node.getNodeName()) ? "" : node.getNodeName() + "#") +
                                            (StringUtils.isEmpty(node.getNodeId()) ? "" : node.getNodeId()) +
                                            BwmScriptNodeUtil.getNodeType(node.getNodeType()).getExtension()
                            )
                                    .replaceAll("/", "_"));
                } else {
                    if (StringUtils.isBlank(node.getNodeType())) {
                        log.warn("\u672a\u83b7\u53d6\u8282\u70b9\u7c7b\u578b\uff0c\u8df3\u8fc7\u811a\u672c\u5916\u7f6e\u5b58\u50a8\uff1a{}", node.getNodeName());
                        // A null path tells workflowNodeScriptDealing to skip the node, and the
                        // loop moves on without setting a path.
                        node.setScriptPath(null);
                        continue;
                    } else if (node.getNodeType().toLowerCase().equals("sql")) {
                        scriptPath.append((
                                        (StringUtils.isEmpty(node.getProjectName()) ? "" : node.getProjectName() + "#") +
                                                (StringUtils.isEmpty(node.getNodeName()) ? "" : node.getNodeName() + "#") +
                                                (StringUtils.isEmpty(node.getNodeId()) ? "" : node.getNodeId()) +
                                                ".sql"
                                ).replaceAll("/", "_")
                        );
                    } else if (BwmCommonConstant.BwmScriptNode.specialTypeList.containsKey(node.getNodeType())) {
                        scriptPath.append((
                                        (StringUtils.isEmpty(node.getProjectName()) ? "" : node.getProjectName() + "#") +
                                                (StringUtils.isEmpty(node.getNodeName()) ? "" : node.getNodeName() + "#") +
                                                (StringUtils.isEmpty(node.getNodeId()) ? "" : node.getNodeId()) +
                                                (BwmCommonConstant.BwmScriptNode.specialTypeList.get(node.getNodeType()))
                                )
                                        .replaceAll("/", "_")
                        );
                    } else {
                        scriptPath.append((
                                        (StringUtils.isEmpty(node.getProjectName()) ? "" : node.getProjectName() + "#") +
                                                (StringUtils.isEmpty(node.getNodeName()) ? "" : node.getNodeName() + "#") +
                                                (StringUtils.isEmpty(node.getNodeId()) ? "" : node.getNodeId()) +
                                                ".script"
                                ).replaceAll("/", "_")
                        );
                    }

                }

                node.setScriptPath(scriptPath.toString());
            }
        }
    }

    /**
     * A run of slashes collapses to one: folder "/a/" and name "x" become
     * "data/project/resource/a/x". A null folder or name is joined as the text "null".
     */
    public static String buildFileResourceSavePath(WorkflowFileResource file) {
        String result = "data/project/resource/" + (file.getFolder()) + "/" + (file.getName());
        return result.replaceAll("/+", "/");
    }

    /**
     * Like the project-level overload, but places the resource under the workflow's "<name#id>"
     * folder, built the same way as in exportPackageMainPart.
     */
    public static String buildFileResourceSavePath(WorkflowFileResource file, Workflow workflow) {
        String result = "data/project/workflow/" + (workflow.getWorkflowName() + "#" + workflow.getWorkflowId()).replaceAll("/", "_") + "/resource/" + (file.getFolder()) + "/" + (file.getName());
        return result.replaceAll("/+", "/");
    }


    /**
     * Reads the package, then replaces node scripts with the contents of the plain files directly
     * inside sqlTransResultFilePath; subfolders are ignored. The node id is the file name up to
     * its last dot: "123.sql" matches "123", "a.b.sql" matches "a.b", and a name with no dot is
     * used whole. If the directory is blank, missing or not a directory, the package is returned
     * unchanged.
     */
    public static WorkflowProjectPackage readFile(String filePath, String sqlTransResultFilePath) {
        WorkflowProjectPackage workflowProjectPackage = readFile(filePath);
        if (workflowProjectPackage != null
                && StringUtils.isNotBlank(sqlTransResultFilePath)
                && new File(sqlTransResultFilePath).exists()
                && new File(sqlTransResultFilePath).isDirectory()) {
            //替换sql节点的代码
            log.info("\u8bc6\u522b\u5230\u5916\u6302\u811a\u672c\u8def\u5f84\uff0c\u5f00\u59cb\u8bfb\u53d6:{}", sqlTransResultFilePath);
            // listFiles is only reached after the path was checked to be an existing directory.
            File[] sqlTransResultFiles = new File(sqlTransResultFilePath).listFiles();
            Map<String, WorkflowNode> nodeMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(workflowProjectPackage.getWorkflowList())) {
                workflowProjectPackage.getWorkflowList().forEach(wf -> {
                    if (CollectionUtils.isNotEmpty(wf.getWorkflowNodes())) {
                        // Ids are indexed across all workflows; if two nodes share an id, the one
                        // seen last takes the replacement script.
                        wf.getWorkflowNodes().forEach(x -> nodeMap.put(x.getNodeId(), x));
                    }
                });
            }
            for (File sqlTransResultFile : sqlTransResultFiles) {
                if (sqlTransResultFile.isFile()) {
                    String fileName = sqlTransResultFile.getName();
                    int dotIndex = fileName.lastIndexOf(".");
                    String nodeId = dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);
                    // A failed read returns null, and that null then replaces the node's script.
                    String sqlTransResult = getStrFromFile(sqlTransResultFile, null);
                    if (StringUtils.isNotBlank(nodeId) && nodeMap.containsKey(nodeId)) {
                        nodeMap.get(nodeId).setScript(sqlTransResult);
                        log.info("\u8bfb\u53d6\u5230\u5916\u6302\u811a\u672c:{}\uff0c\u66f4\u65b0\u5230\u8282\u70b9{}\u4e2d", sqlTransResultFile.getName(), nodeMap.get(nodeId).getNodeName());
                    }
                }
            }
        }
        return workflowProjectPackage;
    }

    /**
     * 从包文件导出包对象
     */
    public static WorkflowProjectPackage readFile(String filePath) {
        // Returns null for a blank or missing path instead of throwing.
        if (StringUtils.isBlank(filePath) || !new File(filePath).exists()) {
            log.error("not.found.this.filePath: {}", filePath);
            return null;
        }
        WorkflowProjectPackage workflowProjectPackage = new WorkflowProjectPackage();
        File packageDir = null;
        File packageFile = new File(filePath);
        // A regular file is treated as a zip and unpacked by ZipFileUtil; a directory is read in
        // place.
        if (packageFile.exists() && packageFile.isFile()) {//压缩包
            try {
                packageDir = ZipFileUtil.decompress(new File(filePath));
            } catch (IOException e) {
                log.error("decompress.filePath.error ", e);
                return null;
            }
        } else if (packageFile.exists() && packageFile.isDirectory()) {//文件夹
            packageDir = packageFile;
        } else {
            log.error("not.found.this.filePath: {}", filePath);
        }

        //这里就是找到目录，然后从目录读取，单个数据类型的写入和读取方式是固定的

        File dataDir = findFolderInDir(packageDir, "data");

        // The first folder named "data" found depth-first anywhere under the package is used;
        // without one, a FILE_NOT_FOUND BwmException is thrown.
        if (null == dataDir || !dataDir.exists()) {
            throw BwmException.asBwmException(BwmServiceErrorCode.FILE_NOT_FOUND);
        }
        // The parent of "data" is the package root, so exported paths such as "data/project/..."
        // resolve against it.
        File dataInitDir = dataDir.getParentFile();
        String dataInitDirPath = dataInitDir.getAbsolutePath();
        File rootDir = new File(dataDir, "project");
        //读取project.json并解析
        String projectJson = getStrFromFile(new File(rootDir, "project.json"), JsonType.JSON_TYPE.value);
        WorkflowProject workflowProject = BwmJsonUtil.parseObject(projectJson, WorkflowProject.class);
        //读取script目下所有脚本文件
        List<File> scriptFiles = listAllFiles(new File(rootDir, "script"));
        Map<String, File> scriptFileMap = new HashMap<>();
        if (!scriptFiles.isEmpty()) {
            scriptFiles.forEach(x -> scriptFileMap.put(x.getName(), x));
        }
        //读取datasource.json并解析
        String datasourceJson = getStrFromFile(new File(rootDir, "datasource.json"), JsonType.JSON_ARR_TYPE.value);
        List<WorkflowDatasource> workflowDatasource = BwmJsonUtil.parseObject(datasourceJson, new TypeReference<List<WorkflowDatasource>>() {
        });
        // A null or empty result is stored as an empty list so callers can iterate without a null
        // check.
        if (CollectionUtils.isEmpty(workflowDatasource)) {
            workflowDatasource = new ArrayList<>();
        }
        workflowProjectPackage.setDatasources(workflowDatasource);

        //读取files.json并解析
        String filesFileJson = getStrFromFile(new File(rootDir, "files.json"), JsonType.JSON_ARR_TYPE.value);
        List<WorkflowFileResource> workflowFileResources = BwmJsonUtil.parseObject(filesFileJson, new TypeReference<List<WorkflowFileResource>>() {
        });
        // Prefixing the absolute root makes each path absolute, so a later exportPackageMainPart
        // finds the source on its first try.
        workflowFileResources.forEach(x -> x.setPath(dataInitDirPath + "/" + x.getPath()));
        workflowProjectPackage.setFiles(workflowFileResources);


        // 每个子文件夹为各个子工作流，读取各个子工作流信息

        File workflowDirFile = new File(rootDir, "workflow");

        // listFiles returns null when the workflow folder is missing or not a directory; that case
        // throws FILE_NOT_FOUND below.
        File[] files = workflowDirFile.listFiles();
        // Gives the package a list to append each parsed workflow to.
        if (CollectionUtils.isEmpty(workflowProjectPackage.getWorkflowList())) {
            workflowProjectPackage.setWorkflowList(new ArrayList<>());
        }

        if (Objects.isNull(files)) {
            log.warn("file not found {}", workflowDirFile.getPath());
            throw BwmException.asBwmException(BwmServiceErrorCode.FILE_NOT_FOUND);
        }

        // Every entry is read as a workflow folder. An entry without workflow.json gets the "{}"
        // default, and is skipped below if that gives neither an id nor a name.
        for (File workflowDir : files) {
            String workflowJson = getStrFromFile(new File(workflowDir, "workflow.json"), JsonType.JSON_TYPE.value);
            Workflow workflow = BwmJsonUtil.parseObject(workflowJson, Workflow.class);
            if (Objects.isNull(workflow)) {
                log.error("parse workflow json error, result is null");
                continue;
            }
            // The project name and id from project.json override whatever workflow.json holds.
            workflow.setProjectName(workflowProject.getName());    //workflow 再次设置项目名、项目id
            workflow.setProjectId(workflowProject.getProjectId());
            if (StringUtils.isEmpty(workflow.getWorkflowId()) && StringUtils.isEmpty(workflow.getWorkflowName())) {
                log.warn("workflow\u8def\u5f84\u4e0b\u83b7\u53d6\u5230\u4e00\u4e2a\u7a7a\u6587\u4ef6\u5939:{}", workflowDir.getPath());
                continue;
            }
            // 读取工作流中节点信息
            //读取nodeSpec.json并解析
            String workflowNodeJson = getStrFromFile(new File(workflowDir, "nodeSpec.json"), JsonType.JSON_ARR_TYPE.value);

            // Null entries are dropped and node names trimmed; a null name stays null.
            List<WorkflowNode> workflowNodeListInit = BwmJsonUtil.parseObject(workflowNodeJson, new TypeReference<List<WorkflowNode>>() {
            });
            // 丢弃空节点
            List<WorkflowNode> workflowNodeList = Optional.ofNullable(workflowNodeListInit).orElse(new ArrayList<>()).stream().filter(Objects::nonNull).peek(x -> {
                x.setNodeName(StringUtils.trim(x.getNodeName())); // 去除空格
            }).collect(Collectors.toList());

            //为节点补充项目和工作流信息
            for (WorkflowNode node : workflowNodeList) {
                // Each node is given the project and workflow it was read under, whatever its JSON
                // held.
                node.setProjectName(workflowProject.getName());
                node.setProjectId(workflowProject.getProjectId());
                node.setWorkflowName(workflow.getWorkflowName());
                node.setWorkflowId(workflow.getWorkflowId());
            }
            Map<String, WorkflowNode> nodeMap = workflowNodeList.stream().filter(Objects::nonNull).collect(Collectors.toMap(WorkflowNode::getNodeId, Function.identity(), (oldValue, newValue) -> oldValue)); //节点去重
            //读取nodeRelationSpec.json并解析
            String workflowRelationJson = getStrFromFile(new File(workflowDir, "nodeRelationSpec.json"), JsonType.JSON_ARR_TYPE.value);
            List<RelationPackage> relations = BwmJsonUtil.parseObject(workflowRelationJson, new TypeReference<List<RelationPackage>>() {
            });
            workflow.setNodeRelations(relations);
            // The kept node list can still hold several nodes with the same id.
            workflow.setWorkflowNodes(workflowNodeList);
            //读取节点脚本，优先使用项目级script目录中的同名文件
            for (WorkflowNode node : workflow.getWorkflowNodes()) {
                // The path is first resolved against the workflow folder, then against the package
                // root, where export writes it. A file with the same name in the project script
                // folder wins over both, and the node's scriptPath becomes that file's absolute
                // path.
                if (node.getScriptPath() != null) {
                    File targetScriptFile = new File(workflowDir, node.getScriptPath());
                    if (!targetScriptFile.exists()) {// an exported script path is relative to the package root
                        targetScriptFile = new File(dataInitDir, node.getScriptPath());
                    }
                    if (scriptFileMap.containsKey(targetScriptFile.getName())) {
                        File rootScriptFile = scriptFileMap.get(targetScriptFile.getName());
                        node.setScriptPath(rootScriptFile.getAbsolutePath());
                        try {
                            String script = Files.readString(Paths.get(rootScriptFile.getPath()));
                            node.setScript(script);
                        } catch (IOException e) {
                            // A read failure is only logged; the scriptPath was already updated
                            // above, and the script keeps whatever nodeSpec.json gave it.
                            log.error("read script error {}", targetScriptFile.getPath(), e);
                        }
                        continue;
                    }
                    // Only files whose canonical path lies inside this workflow's folder are read.
                    // A path using ".." or symlinks to reach elsewhere, or pointing into another
                    // workflow's folder, leaves the script unset.
                    if (targetScriptFile.exists() && isInsideDir(workflowDir, targetScriptFile)) {
                        node.setScriptPath(targetScriptFile.getAbsolutePath());
                        try {
                            String script = Files.readString(Paths.get(targetScriptFile.getPath()));
                            node.setScript(script);
                        } catch (IOException e) {
                            log.error("read script error {}", targetScriptFile.getPath(), e);
                        }
                    }
                }
            }
            //读取trigger.json并解析
            String triggerJson = getStrFromFile(new File(workflowDir, "trigger.json"), JsonType.JSON_ARR_TYPE.value);
            // A missing trigger.json gives an empty list via the "[]" default, as do
            // functions.json and files.json below.
            List<WorkflowTrigger> workflowTriggers = BwmJsonUtil.parseObject(triggerJson, new TypeReference<List<WorkflowTrigger>>() {
            });
            workflow.setTriggers(workflowTriggers);
            //读取functions.json并解析
            String functionsJson = getStrFromFile(new File(workflowDir, "functions.json"), JsonType.JSON_ARR_TYPE.value);
            List<WorkflowFunctionResource> workflowFunctions = BwmJsonUtil.parseObject(functionsJson, new TypeReference<List<WorkflowFunctionResource>>() {
            });
            workflow.setFunctions(workflowFunctions);
            //读取files.json并解析
            filesFileJson = getStrFromFile(new File(workflowDir, "files.json"), JsonType.JSON_ARR_TYPE.value);
            workflowFileResources = BwmJsonUtil.parseObject(filesFileJson, new TypeReference<List<WorkflowFileResource>>() {
            });
            // Workflow resource paths get the same absolute root prefix as the project-level ones
            // above.
            workflowFileResources.forEach(x -> x.setPath(dataInitDirPath + "/" + x.getPath()));
            workflow.setFiles(workflowFileResources);
            workflowProjectPackage.getWorkflowList().add(workflow);
        }
        workflowProjectPackage.setWorkflowProject(workflowProject);
        // filePath is the project folder, which exportPackageMainPart uses as the fallback base
        // when a resource path is not found as given.
        workflowProjectPackage.setFilePath(rootDir.getPath());
        //找到LHMPackageOverview.xls
        File statisticFile = findFileInDir(packageDir, "LHMPackageOverview.xls");
        try {
            BwmPackageXlsReportFileOperator.getChangeFromStatisticXls(workflowProjectPackage, statisticFile);
        } catch (Exception e) {
            log.error("getChangeFromStatisticXls error\uff0c\u6ce8\u610f\u4fee\u6539\u53ef\u80fd\u662f\u4e0d\u5168\u7684 {}", statisticFile.getPath(), e);
        }
        return workflowProjectPackage;


    }


    /**
     * 某目录下找某文件夹
     *
     * @param dir        某目录
     * @param folderName 文件夹名称
     * @return File
     */
    public static File findFolderInDir(File dir, String folderName) {
        // Depth-first, pre-order search that returns the directory itself when its name matches. A
        // plain file returns null, and the first match in listing order wins.
        if (dir.isDirectory()) {
            if (dir.getName().equals(folderName)) {
                return dir;
            }
            for (File file : dir.listFiles()) {
                File result = findFolderInDir(file, folderName);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }


    /**
     * 某目录下找某文件
     *
     * @param dir      某目录
     * @param fileName 文件名称
     * @return File
     */
    public static File findFileInDir(File dir, String fileName) {
        // Depth-first search that returns the first regular file with an exact name match in
        // listing order, or null if none is found.
        if (dir.isFile()) {
            if (dir.getName().equals(fileName)) {
                return dir;
            } else {
                return null;
            }
        } else if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                File result = findFileInDir(file, fileName);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Default text that getStrFromFile returns for a missing JSON file: an empty object for
     * single-object files, an empty array for list files.
     */
    public enum JsonType {
        JSON_TYPE("{}"),
        JSON_ARR_TYPE("[]");

        public String value;

        JsonType(String t) {
            this.value = t;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith compares
     * whole name parts, so "/a/bc" is not inside "/a/b". Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            Path base = dir.getCanonicalFile().toPath();
            return file.getCanonicalFile().toPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 读取文件文本内容
     *
     * @return String
     */
    private static String getStrFromFile(File file, String defaultValue) {
        // Returns defaultValue both when the file is absent and when reading fails, so callers
        // cannot tell the two cases apart.
        if (!file.exists()) {
            return defaultValue;
        }
        try {
            return FileUtils.readFileToString(file, charset);
        } catch (IOException e) {
            return defaultValue;
        }
    }

    /**
     * 某个文件夹下全部文件
     *
     * @return List
     */
    private static List<File> listAllFiles(File dir) {
        //如果路径下仅为文件,直接返回该单个文件
        List<File> fileList = new ArrayList<>();
        // A missing path gives an empty list, and a plain file gives an immutable one-element list
        // from List.of.
        if (!dir.exists()) {
            return fileList;
        }
        if (!dir.isDirectory()) {
            return List.of(dir);
        }
        //递归读取文件夹中所有文件
        File[] filesAndDirs = dir.listFiles();
        if (filesAndDirs == null || filesAndDirs.length == 0) {
            return fileList;
        }
        for (File fileOrDir : filesAndDirs) {
            if (fileOrDir.isDirectory()) {
                fileList.addAll(listAllFiles(fileOrDir));
            } else {
                fileList.add(fileOrDir);
            }
        }
        return fileList;
    }

    /**
     * Writes rawScript to a file named fileName in the system temp directory and returns a
     * resource whose name and id are fileName and whose path is that file's absolute path. A
     * same-named earlier temp file is overwritten, and a write failure is only logged, so the
     * returned path may point to a missing or stale file.
     */
    public static WorkflowFileResource generateScriptResourceFileForNode(String rawScript, String fileName, String projectId) {
        WorkflowFileResource fileResource = new WorkflowFileResource();
        fileResource.setProjectId(projectId);
        fileResource.setName(fileName);
        fileResource.setFileId(fileName);
        List<String> paths = new ArrayList<>();
        DataWorksTransformerConfig.getConfig();
        fileResource.setFolder(Joiner.on(File.separator).join(paths));
        File tmpFile = new File(FileUtils.getTempDirectory(), fileResource.getName());
        try {
            FileUtils.writeStringToFile(tmpFile, rawScript, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("write script error {}", tmpFile.getPath(), e);
        }
        fileResource.setPath(tmpFile.getAbsolutePath());
        return fileResource;
    }
}
