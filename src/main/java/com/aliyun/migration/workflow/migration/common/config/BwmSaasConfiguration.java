/*
 * Holds the settings one task execution stage runs with (stage type, task identity in Meta, OSS
 * and Mns settings, local folders and submitted runtime properties) and turns them into file
 * locations for migration and discovery outputs. Most path builders join a root with "/" and the
 * Meta ids, and most come in local/OSS pairs that differ only in the root: the local output root
 * or the OSS root path. A file written locally therefore maps to an OSS key with the same tail.
 * Migration paths carry tenant, task, instance chain, instance and version; discovery paths drop
 * the chain and may add a project folder; SR paths insert "sr/<table>" before the stage segment.
 * Meta, and Local for local paths, must be set before any builder runs, and the version should be
 * set first, because a null id is appended as the text "null".
 */
package com.aliyun.migration.workflow.migration.common.config;

import com.aliyun.migration.api.enums.TaskExecStageType;
import com.aliyun.migration.api.utils.UuidUtils;
import com.aliyun.migration.teleport.cloud.entity.ExecutionRuntimeProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A mutable holder filled through setters; the path methods read meta, local and oss each time
 * they are called, so a path built before a setter or version change differs from one built after
 * it.
 */
public class BwmSaasConfiguration {
    private TaskExecStageType stageType;    //阶段
    /**
     * Supplies the tenant, task, chain, instance and version segments to every builder that reads
     * it; if it is null, those builders throw NullPointerException on first use.
     */
    private Meta meta;  //任务信息
    /**
     * Only its root path is read in this class, where it starts each OSS path; the endpoint,
     * bucket and other values are kept for callers.
     */
    private Oss oss;
    private Mns mns;
    private Local local;    //本地文件系统配置
    private ExecutionRuntimeProperties runtimeProperties;   //提交进来的运行时配置参数

    //设置新的版本号
    public void setMetaVersion() {
        // Stores the value UuidUtils.randomUuidByObject produces from meta as the new version;
        // versioned paths embed it as a folder, so outputs built after this call land in a new
        // folder, while the status-file paths, which leave the version out, stay where they were.
        meta.setMetaVersion(UuidUtils.randomUuidByObject(meta));
    }

    /**
     * Stores a caller-chosen version without any check and returns it unchanged, so the caller can
     * set and use it in one expression; a null here appears as "null" in every versioned path.
     */
    public String setMetaVersion(String metaVersion) {
        meta.setMetaVersion(metaVersion);
        return metaVersion;
    }

    /**
     * 获取离线迁移打包zip的本地保存路径
     */
    public String getMigrationPackageZipSavePath() {
        StringBuilder sb = new StringBuilder();
        // With output root "/data/out", tenant t1, task k1, chain c1, instance i1 and version v1,
        // the result is "/data/out/t1/migration/k1/c1/i1/v1/package.zip".
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("package.zip");
        return sb.toString();
    }

    /**
     * Same segments as the local package path, only rooted at the OSS root path; with root "bwm"
     * and the ids above it gives "bwm/t1/migration/k1/c1/i1/v1/package.zip", so the local file and
     * its OSS key share everything after the root.
     */
    public String getMigrationPackageZipOssPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("package.zip");
        return sb.toString();
    }

    /**
     * Lands in the same version folder as the migration package zip, with merge.xls as the file
     * name, so both outputs of one version sit side by side.
     */
    public String getMergeConflictXlsSavePath() {
        StringBuilder sb = new StringBuilder();
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("merge.xls");
        return sb.toString();
    }

    /**
     * OSS mirror of the merge.xls path: the same tail under the OSS root.
     */
    public String getMergeConflictXlsOssPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("merge.xls");
        return sb.toString();
    }

    /**
     * Discovery paths leave out the instance chain; with project p9 the result is
     * "<root>/t1/discovery/k1/i1/v1/p9/diff.xls", and with a null or empty project it is
     * "<root>/t1/discovery/k1/i1/v1/diff.xls".
     */
    public String getDiscoveryDiffXlsSavePath(String projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        // StringUtils.isEmpty only treats null and "" as absent, so a whitespace-only project id
        // still becomes a folder name.
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/").append("diff.xls");
        return sb.toString();
    }

    /**
     * OSS mirror of the discovery diff path, following the same project rule.
     */
    public String getDiscoveryDiffXlsOssPath(String projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/").append("diff.xls");
        return sb.toString();
    }

    /**
     * Shares its folder with diff.xls for the same project, so both files of one project stay
     * together.
     */
    public String getDiscoveryApiOutputPackageZipSavePath(String projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        // The literal carries its own leading slash because the project branch above ends without
        // a separator.
        sb.append("/api_output_package.zip");
        return sb.toString();
    }

    /**
     * OSS mirror of the api output package path.
     */
    public String getDiscoveryApiOutputPackageZipOssPath(String projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/api_output_package.zip");
        return sb.toString();
    }

    /**
     * 获取在线调度探查单项目打包zip的本地保存路径
     */
    public String getDiscoveryPackageZipSavePath(String projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        // A project id appears twice, as a folder and as a file prefix: p9 gives
        // "<root>/t1/discovery/k1/i1/v1/p9/p9_package.zip"; with no project the file is
        // "<root>/t1/discovery/k1/i1/v1/package.zip".
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId).append("/")
                    .append(projectId).append("_package.zip");
        } else {
            sb.append("/").append("package.zip");
        }
        return sb.toString();
    }

    /**
     * 获取在线调度探查批量打包zip的本地保存路径
     */
    public String getDiscoveryPackageZipBatchSavePath() {
        // Takes no project: the batch archive sits directly in the version folder under a fixed
        // name, beside the per-project subfolders.
        StringBuilder sb = new StringBuilder();
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("\u8c03\u5ea6\u63a2\u67e5\u5bfc\u51fa\u5305.zip");
        return sb.toString();
    }

    /**
     * 获取在线调度探查单项目打包zip的OSS的URL
     */
    public String getDiscoveryPackageZipOssPath(String projectId) {
        // OSS mirror of the single-project discovery package path, with the same two-way choice on
        // projectId.
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId).append("/")
                    .append(projectId).append("_package.zip");
        } else {
            sb.append("/").append("package.zip");
        }
        return sb.toString();
    }

    /**
     * Returns the version folder that every discovery OSS path for this instance and version
     * starts from; it has no trailing slash, so callers must add "/" before a name.
     */
    public String getDiscoveryPackageZipOssRootPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        return sb.toString();
    }

    /**
     * 获取在线调度探查批量打包zip的OSS的URL
     */
    public String getDiscoveryPackageZipBatchOssSavePath() {
        // OSS mirror of the batch archive path; its parent folder is the value
        // getDiscoveryPackageZipOssRootPath returns.
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("\u8c03\u5ea6\u63a2\u67e5\u5bfc\u51fa\u5305.zip");
        return sb.toString();
    }

    /**
     * Static, so it needs no configuration: it keeps everything before the last slash of a batch
     * path and appends the per-project file, e.g. "bwm/t1/discovery/k1/i1/v1/batch.zip" with p9
     * becomes "bwm/t1/discovery/k1/i1/v1/p9/p9_package.zip", matching
     * getDiscoveryPackageZipOssPath for the same ids.
     */
    public static String getDiscoveryPackageZipOssSavePathFromBatchPath(String zipBatchSavePath, String projectId) {
        // A null or "" batch path yields null instead of a path.
        if (StringUtils.isEmpty(zipBatchSavePath)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The path must contain a slash; without one lastIndexOf gives -1 and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        sb.append(zipBatchSavePath.substring(0, zipBatchSavePath.lastIndexOf("/")));
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId).append("/").append(projectId)
                    .append("_package.zip");
        } else {
            sb.append("/").append("package.zip");
        }
        return sb.toString();
    }

    /**
     * 获取离线迁移日志文件保存路径
     */
    public String getMigrationLogFileSavePath() {
        // Returns a folder, not a file: "logs" inside the migration version folder, for example
        // "/data/out/t1/migration/k1/c1/i1/v1/logs".
        StringBuilder sb = new StringBuilder();
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("logs");
        return sb.toString();
    }

    /**
     * 获取离线迁移日志文件OSS的URL
     */
    public String getMigrationLogFileOssPath() {
        // OSS mirror of the migration logs folder.
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("logs");
        return sb.toString();
    }

    /**
     * 获取在线调度探查日志文件保存路径
     */
    public String getDiscoveryLogFileSavePath(String projectId) {
        // The discovery logs folder follows the project rule of the diff path, so project p9 gives
        // ".../v1/p9/logs".
        StringBuilder sb = new StringBuilder();
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/").append("logs");
        return sb.toString();
    }

    /**
     * 获取在线调度探查日志文件OSS的URL
     */
    public String getDiscoveryLogFileOssPath(String projectId) {
        // OSS mirror of the discovery logs folder.
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/").append("logs");
        return sb.toString();
    }

    /**
     * Cuts a package path at its last slash and points at a log file in a logs subfolder there:
     * "bwm/t1/discovery/k1/i1/v1/p9/p9_package.zip" becomes
     * "bwm/t1/discovery/k1/i1/v1/p9/logs/log_info.log", inside the folder
     * getDiscoveryLogFileOssPath returns for p9.
     */
    public static String getLogFromPackageFileOssPath(String packageFileOssPath) {
        // Uses isBlank, so a whitespace-only path also returns null, unlike the isEmpty check in
        // the batch helper; a non-blank path without a slash throws at substring.
        if (StringUtils.isBlank(packageFileOssPath)) {
            return null;
        }
        return packageFileOssPath.substring(0, packageFileOssPath.lastIndexOf("/")) + "/"
                + "logs/log_info.log";
    }

    /**
     * OSS下针对每个migration实例的状态文件
     */
    public String getMigrationInstanceStatusFileOssPath() {
        // The migration status file leaves out the version, so there is one per instance chain and
        // instance, and setMetaVersion does not move it: "bwm/t1/migration/k1/c1/i1/status.json".
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append("status.json");
        return sb.toString();
    }

    /**
     * OSS下针对每个discovery实例的状态文件
     */
    public String getDiscoveryInstanceStatusFileOssPath() {
        // The discovery status file has no chain, version or project segment:
        // "bwm/t1/discovery/k1/i1/status.json".
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append("status.json");
        return sb.toString();
    }

    /**
     * 获取离线迁移的SQL转换时保存的快照文件（临时文件）
     *
     * @param tableName SR的表名
     */
    public String getMigrationSrSnapshotFileSavePath(String tableName) {
        // The table name comes right after "sr" and before the stage segment, so files for one
        // table group across tasks: table orders gives
        // "/data/out/t1/sr/orders/migration/k1/c1/i1/v1/snapshot.json"; a null table name appears
        // as "null".
        StringBuilder sb = new StringBuilder();
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("sr").append("/")
                .append(tableName).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("snapshot.json");
        return sb.toString();
    }

    /**
     * 获取离线迁移的SQL转换时保存的快照文件OSS的URL
     *
     * @param tableName SR的表名
     */
    public String getMigrationSrSnapshotFileOssPath(String tableName) {
        StringBuilder sb = new StringBuilder();
        // OSS mirror of the migration SR snapshot path, with the same table placement.
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("sr").append("/")
                .append(tableName).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("snapshot.json");
        return sb.toString();
    }

    /**
     * 获取在线调度探查的快照文件保存路径（临时文件）
     *
     * @param tableName SR的表名
     */
    public String getDiscoverySrSnapshotFileSavePath(String tableName, String projectId) {
        StringBuilder sb = new StringBuilder();
        // Same "sr/<table>" prefix, but with the discovery layout: no chain segment, and an
        // optional project folder after the version.
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("sr").append("/")
                .append(tableName).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/");
        // The trailing slash on the instance segment above makes this separate append give the
        // usual "<instance>/<version>" shape.
        sb.append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/").append("snapshot.json");
        return sb.toString();
    }

    /**
     * 获取在线调度探查的快照文件OSS的URL
     *
     * @param tableName SR的表名
     */
    public String getDiscoverySrSnapshotFileOssPath(String tableName, String projectId) {
        StringBuilder sb = new StringBuilder();
        // OSS mirror of the discovery SR path, with the same project rule.
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("sr").append("/")
                .append(tableName).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/");
        sb.append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/").append("snapshot.json");
        return sb.toString();
    }

    /**
     * 获取离线迁移的SQL转换时保存的统计文件本地保存路径
     *
     * @param tableName SR的表名
     */
    public String getMigrationSrStatisticsFileSavePath(String tableName) {
        StringBuilder sb = new StringBuilder();
        // Follows the migration SR layout: tenant, then "sr/<table>", then task, chain, instance
        // and version.
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("sr").append("/")
                .append(tableName).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("snapshot.json");
        return sb.toString();
    }

    /**
     * 获取离线迁移的SQL转换时保存的统计文件OSS的URL
     *
     * @param tableName SR的表名
     */
    public String getMigrationSrStatisticsFileOssPath(String tableName) {
        StringBuilder sb = new StringBuilder();
        // OSS mirror of the migration SR statistics path.
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("sr").append("/")
                .append(tableName).append("/")
                .append("migration").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceChainUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/")
                .append(meta.getMetaVersion()).append("/")
                .append("snapshot.json");
        return sb.toString();
    }

    /**
     * 获取在线调度探查的统计文件本地保存路径
     *
     * @param tableName SR的表名
     */
    public String getDiscoverySrStatisticsFileSavePath(String tableName, String projectId) {
        StringBuilder sb = new StringBuilder();
        // Follows the discovery SR layout, with an optional project folder after the version.
        sb.append(local.getOutputFileSaveRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("sr").append("/")
                .append(tableName).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/");
        sb.append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/").append("snapshot.json");
        return sb.toString();
    }

    /**
     * 获取在线调度探查的统计文件OSS的URL
     *
     * @param tableName SR的表名
     */
    public String getDiscoverySrStatisticsFileOssPath(String tableName, String projectId) {
        StringBuilder sb = new StringBuilder();
        // OSS mirror of the discovery SR statistics path.
        sb.append(oss.getRootPath()).append("/")
                .append(meta.getTenantUuid()).append("/")
                .append("sr").append("/")
                .append(tableName).append("/")
                .append("discovery").append("/")
                .append(meta.getTaskUuid()).append("/")
                .append(meta.getInstanceUuid()).append("/");
        sb.append(meta.getMetaVersion());
        if (!StringUtils.isEmpty(projectId)) {
            sb.append("/").append(projectId);
        }
        sb.append("/").append("snapshot.json");
        return sb.toString();
    }

    /**
     * 获取SQL转换脚本在OSS上的保存路径
     *
     * @param tenantId     租户ID
     * @param taskUuid     任务
     * @param instanceUuid 实例
     * @param scriptId     脚本ID
     */
    public String getOssSqlConversionFileSavePath(String tenantId, String taskUuid, String instanceUuid, String scriptId) {
        // Built only from its arguments and the OSS root, never from meta, so it works before meta
        // is set and for any task: tenant t1, task k1, instance i1 and script 42 give
        // "bwm/t1/migration/sqlconversion/k1/i1/42.script".
        StringBuilder sb = new StringBuilder();
        sb.append(oss.getRootPath()).append("/")
                .append(tenantId).append("/")
                .append("migration").append("/")
                .append("sqlconversion").append("/")
                .append(taskUuid).append("/")
                .append(instanceUuid).append("/")
                .append(scriptId).append(".script");
        return sb.toString();
    }
    public TaskExecStageType getStageType() {
        return stageType;
    }
    public Meta getMeta() {
        return meta;
    }
    public Oss getOss() {
        return oss;
    }
    public Mns getMns() {
        return mns;
    }
    public Local getLocal() {
        return local;
    }
    public ExecutionRuntimeProperties getRuntimeProperties() {
        return runtimeProperties;
    }

    public void setStageType(final TaskExecStageType stageType) {
        this.stageType = stageType;
    }

    /**
     * Replacing meta changes every id segment at once; getMeta returns this same object, so
     * changes made through it also change the paths built here.
     */
    public void setMeta(final Meta meta) {
        this.meta = meta;
    }

    public void setOss(final Oss oss) {
        this.oss = oss;
    }

    public void setMns(final Mns mns) {
        this.mns = mns;
    }

    public void setLocal(final Local local) {
        this.local = local;
    }

    public void setRuntimeProperties(final ExecutionRuntimeProperties runtimeProperties) {
        this.runtimeProperties = runtimeProperties;
    }

    /**
     * 任务基础信息
     */
    public static class Meta {
        private String tenantUuid;      //租户ID
        private String taskUuid;        //任务ID
        private String instanceChainUuid;   //实例链ID
        private String instanceUuid;    //实例ID
        /**
         * The version folder segment; setMetaVersion sets it, and only the status-file paths and
         * the sql conversion path do without it.
         */
        private String metaVersion;
        private Long scheduleDatasourceUuid;    //调度数据源UUID
        private InputFile inputMetaVersion;      //任务输入文件的元数据版本

        public String getTenantUuid() {
            return tenantUuid;
        }

        public String getTaskUuid() {
            return taskUuid;
        }

        public String getInstanceChainUuid() {
            return instanceChainUuid;
        }

        public String getInstanceUuid() {
            return instanceUuid;
        }

        public String getMetaVersion() {
            return metaVersion;
        }

        public Long getScheduleDatasourceUuid() {
            return scheduleDatasourceUuid;
        }

        public InputFile getInputMetaVersion() {
            return inputMetaVersion;
        }

        public void setTenantUuid(final String tenantUuid) {
            this.tenantUuid = tenantUuid;
        }

        public void setTaskUuid(final String taskUuid) {
            this.taskUuid = taskUuid;
        }

        public void setInstanceChainUuid(final String instanceChainUuid) {
            this.instanceChainUuid = instanceChainUuid;
        }

        public void setInstanceUuid(final String instanceUuid) {
            this.instanceUuid = instanceUuid;
        }

        public void setMetaVersion(final String metaVersion) {
            this.metaVersion = metaVersion;
        }

        public void setScheduleDatasourceUuid(final Long scheduleDatasourceUuid) {
            this.scheduleDatasourceUuid = scheduleDatasourceUuid;
        }

        public void setInputMetaVersion(final InputFile inputMetaVersion) {
            this.inputMetaVersion = inputMetaVersion;
        }
    }

    /**
     * OSS settings; only rootPath is read by the path builders in this class.
     */
    public static class Oss {
        private String endpoint;
        private String ak;
        private String sk;
        private String bucket;
        /**
         * Joined to the next segment with "/", so a value ending in a slash yields "//" in every
         * OSS path.
         */
        private String rootPath;
        private Map<String, String> downloadPackageToLocal; //下载离线包到本地的配置

        public String getEndpoint() {
            return endpoint;
        }

        public String getAk() {
            return ak;
        }

        public String getSk() {
            return sk;
        }

        public String getBucket() {
            return bucket;
        }

        public String getRootPath() {
            return rootPath;
        }

        public Map<String, String> getDownloadPackageToLocal() {
            return downloadPackageToLocal;
        }

        public void setEndpoint(final String endpoint) {
            this.endpoint = endpoint;
        }

        public void setAk(final String ak) {
            this.ak = ak;
        }

        public void setSk(final String sk) {
            this.sk = sk;
        }

        public void setBucket(final String bucket) {
            this.bucket = bucket;
        }

        public void setRootPath(final String rootPath) {
            this.rootPath = rootPath;
        }

        public void setDownloadPackageToLocal(final Map<String, String> downloadPackageToLocal) {
            this.downloadPackageToLocal = downloadPackageToLocal;
        }
    }

    /**
     * Its four values are stored and returned, but no code in this class reads them.
     */
    public static class Mns {
        private String endpoint;
        private String ak;
        private String sk;
        private String topicName;

        public String getEndpoint() {
            return endpoint;
        }

        public String getAk() {
            return ak;
        }

        public String getSk() {
            return sk;
        }

        public String getTopicName() {
            return topicName;
        }

        public void setEndpoint(final String endpoint) {
            this.endpoint = endpoint;
        }

        public void setAk(final String ak) {
            this.ak = ak;
        }

        public void setSk(final String sk) {
            this.sk = sk;
        }

        public void setTopicName(final String topicName) {
            this.topicName = topicName;
        }
    }

    /**
     * Local folder settings: inputFileReadPath names where stage inputs are read, and
     * outputFileSaveRootPath starts every local output path built above.
     */
    public static class Local {
        private InputFile inputFileReadPath; //输入文件路径
        private String outputFileSaveRootPath;  //输出文件保存

        /**
         * Sets both parts from one root: "/work" gives inputs under "/work/input" and the output
         * root "/work/output", so local outputs begin "/work/output/<tenant>/".
         */
        public void useDefault(String rootPath) {
            useDefaultInputFileReadPath(rootPath);
            // Must stay a separate root from the input folder, since the local builders append
            // tenant, stage and ids under it.
            setOutputFileSaveRootPath(rootPath + "/output");
        }

        public void useDefaultInputFileReadPath(String rootPath) {
            // Builds a new InputFile rather than editing the current one, so an InputFile assigned
            // earlier and held elsewhere is left as it was.
            inputFileReadPath = new InputFile();
            // Sets all thirteen InputFile fields; the ExtendedScriptFolder entries are folders
            // without an extension, and the others are .zip or .xls files under
            // "<rootPath>/input".
            inputFileReadPath.setMainPackage(rootPath + "/input/mainPackage.zip");
            inputFileReadPath.setMainPackageExtendedScriptFolder(rootPath + "/input/mainPackageExtendedScriptFolder");
            inputFileReadPath.setMxReaderOutputPackage(rootPath + "/input/mxReaderOutput.zip");
            inputFileReadPath.setOldReaderOutputPackage(rootPath + "/input/oldReaderOutput.zip");
            inputFileReadPath.setNewReaderOutputPackage(rootPath + "/input/newReaderOutput.zip");
            inputFileReadPath.setOldConverterOutputPackage(rootPath + "/input/oldConverterOutput.zip");
            inputFileReadPath.setOldConverterOutputPackageExtendedScriptFolder(rootPath + "/input/oldConverterOutputPackageExtendedScriptFolder");
            inputFileReadPath.setNewConverterOutputPackage(rootPath + "/input/newConverterOutput.zip");
            inputFileReadPath.setNewConverterOutputPackageExtendedScriptFolder(rootPath + "/input/newConverterOutputPackageExtendedScriptFolder");
            inputFileReadPath.setOldWriterOutputPackage(rootPath + "/input/oldWriterOutput.zip");
            inputFileReadPath.setNewDataWorksReaderOutputPackage(rootPath + "/input/newDataWorksReaderOutput.zip");
            inputFileReadPath.setModifyXls(rootPath + "/input/modify.xls");
            inputFileReadPath.setMergeXls(rootPath + "/input/merge.xls");
        }

        public InputFile getInputFileReadPath() {
            return inputFileReadPath;
        }

        public String getOutputFileSaveRootPath() {
            return outputFileSaveRootPath;
        }

        public void setInputFileReadPath(final InputFile inputFileReadPath) {
            this.inputFileReadPath = inputFileReadPath;
        }

        public void setOutputFileSaveRootPath(final String outputFileSaveRootPath) {
            this.outputFileSaveRootPath = outputFileSaveRootPath;
        }
    }

    /**
     * A plain holder of input locations; besides Local.inputFileReadPath, it is also the type of
     * Meta.inputMetaVersion.
     */
    public static class InputFile {
        /**
         * Its default is "<root>/input/mainPackage.zip", set by useDefaultInputFileReadPath.
         */
        private String mainPackage;
        private String mainPackageExtendedScriptFolder; //存放主包中访问数据库的脚本
        private String mxReaderOutputPackage;   //迁移评估包读取的临时Json压缩包
        private String oldReaderOutputPackage;  //Reader读取收集的临时Json压缩包
        private String newReaderOutputPackage;  //Reader转换后的临时Json压缩包
        private String oldConverterOutputPackage;   //Converter读取收集的临时Json压缩包，作为对比使用
        private String oldConverterOutputPackageExtendedScriptFolder;   //Converter转换时输出的访问数据库的脚本
        private String newConverterOutputPackage;   //Converter读取收集的临时Json压缩包
        private String newConverterOutputPackageExtendedScriptFolder;   //Converter转换时输出的访问数据库的脚本
        private String oldWriterOutputPackage;   //Writer读取写入的临时Json压缩包，作为对比使用
        private String newDataWorksReaderOutputPackage; //DataWorks Reader输出的临时压缩包
        /**
         * Its default is "<root>/input/merge.xls", the same file name that
         * getMergeConflictXlsSavePath writes under the output root.
         */
        private String mergeXls;
        /**
         * Its default is "<root>/input/modify.xls"; no path builder in this class produces that
         * name.
         */
        private String modifyXls;

        public String getMainPackage() {
            return mainPackage;
        }

        public String getMainPackageExtendedScriptFolder() {
            return mainPackageExtendedScriptFolder;
        }

        public String getMxReaderOutputPackage() {
            return mxReaderOutputPackage;
        }

        public String getOldReaderOutputPackage() {
            return oldReaderOutputPackage;
        }

        public String getNewReaderOutputPackage() {
            return newReaderOutputPackage;
        }

        public String getOldConverterOutputPackage() {
            return oldConverterOutputPackage;
        }

        public String getOldConverterOutputPackageExtendedScriptFolder() {
            return oldConverterOutputPackageExtendedScriptFolder;
        }

        public String getNewConverterOutputPackage() {
            return newConverterOutputPackage;
        }

        public String getNewConverterOutputPackageExtendedScriptFolder() {
            return newConverterOutputPackageExtendedScriptFolder;
        }

        public String getOldWriterOutputPackage() {
            return oldWriterOutputPackage;
        }

        public String getNewDataWorksReaderOutputPackage() {
            return newDataWorksReaderOutputPackage;
        }

        public String getMergeXls() {
            return mergeXls;
        }

        public String getModifyXls() {
            return modifyXls;
        }

        public void setMainPackage(final String mainPackage) {
            this.mainPackage = mainPackage;
        }

        public void setMainPackageExtendedScriptFolder(final String mainPackageExtendedScriptFolder) {
            this.mainPackageExtendedScriptFolder = mainPackageExtendedScriptFolder;
        }

        public void setMxReaderOutputPackage(final String mxReaderOutputPackage) {
            this.mxReaderOutputPackage = mxReaderOutputPackage;
        }

        public void setOldReaderOutputPackage(final String oldReaderOutputPackage) {
            this.oldReaderOutputPackage = oldReaderOutputPackage;
        }

        public void setNewReaderOutputPackage(final String newReaderOutputPackage) {
            this.newReaderOutputPackage = newReaderOutputPackage;
        }

        public void setOldConverterOutputPackage(final String oldConverterOutputPackage) {
            this.oldConverterOutputPackage = oldConverterOutputPackage;
        }

        public void setOldConverterOutputPackageExtendedScriptFolder(final String oldConverterOutputPackageExtendedScriptFolder) {
            this.oldConverterOutputPackageExtendedScriptFolder = oldConverterOutputPackageExtendedScriptFolder;
        }

        public void setNewConverterOutputPackage(final String newConverterOutputPackage) {
            this.newConverterOutputPackage = newConverterOutputPackage;
        }

        public void setNewConverterOutputPackageExtendedScriptFolder(final String newConverterOutputPackageExtendedScriptFolder) {
            this.newConverterOutputPackageExtendedScriptFolder = newConverterOutputPackageExtendedScriptFolder;
        }

        public void setOldWriterOutputPackage(final String oldWriterOutputPackage) {
            this.oldWriterOutputPackage = oldWriterOutputPackage;
        }

        public void setNewDataWorksReaderOutputPackage(final String newDataWorksReaderOutputPackage) {
            this.newDataWorksReaderOutputPackage = newDataWorksReaderOutputPackage;
        }

        public void setMergeXls(final String mergeXls) {
            this.mergeXls = mergeXls;
        }

        public void setModifyXls(final String modifyXls) {
            this.modifyXls = modifyXls;
        }
    }
}
