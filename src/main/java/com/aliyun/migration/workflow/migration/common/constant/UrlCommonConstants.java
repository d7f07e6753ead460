/*
 * URL templates and relative paths for remote API calls. Placeholders %s and %d are filled with
 * String.format. The base templates end in a slash and the relative paths have no leading slash,
 * so a base and a path join directly when concatenated.
 */
package com.aliyun.migration.workflow.migration.common.constant;

public class UrlCommonConstants {

    /**
     * The single %s is the prefix placed before /api/v1/, so formatting with X gives X/api/v1/.
     */
    public static final String BASE_URL = "%s/api/v1/";
    
    public static final String BASE_URL_V2 = "%s/api/v2/";

    public static final String DATASOURCE_REGISTER_URL = "meta/datasource/register";

    public static final String DATASOURCE_UPLOAD_FILE_URL = "meta/datasource/uploadFile?filePath=%s";
    public static final String DATASOURCE_DOWNLOAD_FILE_URL = "meta/datasource/downloadFile?filePath=%s";

    public static final String DATASOURCE_UPDATE_URL = "meta/datasource/update";

    public static final String DATASOURCE_INNER_QUERY_URL = "meta/datasource/inner/%s";
    public static final String DATASOURCE_INNER_QUERY_URL_V2 = "meta/data_component/inner/%s";

    public static final String DATASOURCE_FILE_OSS_DOWNLOAD_URL = "meta/data-component/getOssDownLoadUrl?ossPath=%s";
    public static final String JOB_RESULT_STATUE_UPDATE_URL = "discovery/job/result/update";

    /**
     * The datasourceIds query value goes in through %s, and String.format inserts it as-is without
     * URL encoding.
     */
    public static final String DATASOURCE_JOB_LIST = "discovery/job/listByDsIds?datasourceIds=%s";
    public static final String DATASOURCE_TASK_LIST = "discovery/task/listByDatasourceIds?datasourceIds=%s";
    public static final String DATASOURCE_TASK_DETAIL = "discovery/task?taskId=%s";



// workflow search Url  

    public static final String META_WORKFLOW_PREFIX = "%s/api/v2/meta/workflow/discovery/";
    
    public static final String SEARCH_WORKFLOW = "workflow/search";
    
    public static final String SEARCH_TASKNODE = "tasknode/search";
    
    public static final String SEARCH_SCRIPT = "script/search";
    
    public static final String SEARCH_RESOURCE = "resource/search";
    
    public static final String SEARCH_UDF = "udf/search";
    
    
    // sqlTrans url

    public static String SQL_TRANS_BASE_URL = "%s/api/bigdata/jobMigrate/sqlTranslator/";

    public static final String SQL_TRANS_CREATE_TASK_URL = "task/api/createExecute";
    /**
     * %d needs an integral argument such as a Long or an Integer; a String argument makes
     * String.format throw IllegalFormatConversionException.
     */
    public static final String SQL_TRANS_GET_TASK_STATUS_URL = "task/api/progress?taskId=%d";
    public static final String SQL_TRANS_GET_TASK_RESULT_URL = "task/api/result";

    /**
     * 插件使用信息
     *
     */
    public static final String PLUGIN_USED_INFO_URL = "discovery/task/list";
    
}
