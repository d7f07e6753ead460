/*
 * Parses one sqoop import or export shell command into named options and maps them onto the reader
 * and writer steps of a DI code template. The constructor detects the direction and fills rawArgs.
 * convertCmdToDiJson then routes to the import pair (database reader, HDFS or Hive writer) or the
 * export pair (HDFS or Hive reader, database writer). Each mapping method marks the options it
 * reads through setUsed, so that a final pass can log the options nothing consumed. The static URL
 * helpers derive the step type and database name from the connect option.
 */
package com.aliyun.migration.workflow.migration.common.convert.shell2n.component;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIConfigTemplate;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.DataxType;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqoopCommand {
    private static final Logger log = LoggerFactory.getLogger(SqoopCommand.class);

    public static final String SQOOP_KEYWORD = "sqoop";

    public static final String SQOOP_IMPORT_KEYWORD = SQOOP_KEYWORD + " import";

    public static final String SQOOP_EXPORT_KEYWORD = SQOOP_KEYWORD + " export";


    /**
     * Tri-state: true for import, false for export, null when the command contains neither
     * keyword, which makes convertCmdToDiJson return null.
     */
    private Boolean isImport = null;

    /**
     * Option name without dashes, mapped to its value (null for bare flags) and a used flag that
     * starts false and is set by setUsed.
     */
    private Map<String, Pair<String, Boolean>> rawArgs = new HashMap<>();

    public SqoopCommand(String cmd) {
        // Import is checked first, so a command containing both keywords is treated as import;
        // everything up to and including the first keyword occurrence is cut off.
        if (cmd.contains(SQOOP_IMPORT_KEYWORD)) {
            this.isImport = true;
            cmd = cmd.substring(cmd.indexOf(SQOOP_IMPORT_KEYWORD) + SQOOP_IMPORT_KEYWORD.length());
        } else if (cmd.contains(SQOOP_EXPORT_KEYWORD)) {
            this.isImport = false;
            cmd = cmd.substring(cmd.indexOf(SQOOP_EXPORT_KEYWORD) + SQOOP_EXPORT_KEYWORD.length());
        } else {
            log.warn("cmd.is.not.sqoop.import.cmd");
            // On this path rawArgs stays empty and isImport stays null.
            return;
        }

        // 按" --"或单横线短选项(如" -m")拆分出各个选项，选项名与值之间以第一个空格分隔
        String[] args = (" " + cmd.trim()).split(" --| -(?=[A-Za-z])");
        for (String arg : args) {
            // Skips empty pieces such as the one produced before the first option.
            if (!arg.trim().isEmpty()) {
                String[] kv = arg.trim().split(" ", 2);
                if (kv.length == 1) {
                    // A bare flag such as --hive-import is stored with a null value; the mapping
                    // methods only test its presence.
                    rawArgs.put(kv[0], Pair.of(null, false));
                } else if (kv.length == 2) {
                    String value = kv[1];
                    // Quotes must wrap the whole value; they are stripped and Java escapes
                    // decoded, so a value written as '\t' becomes a real tab character.
                    if (value.startsWith("\"") && value.endsWith("\"") ||
                            value.startsWith("'") && value.endsWith("'")) {
                        value = StringEscapeUtils.unescapeJava(value.substring(1, value.length() - 1));
                    }
                    // A repeated option overwrites the earlier one, so the last occurrence wins.
                    rawArgs.put(kv[0], Pair.of(value, false));
                }
            }
        }
    }

    /**
     * 将sqoop语句转换成DI语句
     *
     * @return 返回转换成功的DI Processor
     */
    public DIJsonProcessor convertCmdToDiJson() {
        // steps[0] of the template is treated as the reader and steps[1] as the writer.
        DIJsonProcessor diProcessor = DIJsonProcessor.from(DIConfigTemplate.DI_CODE_TEMPLATE);
        DIJsonProcessor readerJp = diProcessor.getConfiguration("steps[0]");
        DIJsonProcessor writerJp = diProcessor.getConfiguration("steps[1]");

        // Returns null when the constructor found no import or export keyword.
        if (isImport == null) {
            log.warn("bash.is.not.sqoop.import.or.export.cmd:");
            return null;
        } else if (Boolean.TRUE.equals(isImport)) {
            sqoopImportConvert(readerJp, writerJp);
        } else {
            sqoopExportConvert(readerJp, writerJp);
        }

        // 记录还未被使用的args
        exportArgsHaveNotBeenCovered();
        return diProcessor;
    }

    private void sqoopImportConvert(DIJsonProcessor readerJp, DIJsonProcessor writerJp) {
        sqoopImportReaderConvert(readerJp);
        sqoopImportWriterConvert(writerJp);
    }

    private void sqoopExportConvert(DIJsonProcessor readerJp, DIJsonProcessor writerJp) {
        sqoopExportReaderConvert(readerJp);
        sqoopExportWriterConvert(writerJp);
    }

    /**
     * Builds the relational-database reader around one connection object that holds datasource,
     * querySql and table.
     */
    private void sqoopImportReaderConvert(DIJsonProcessor readerJp) {
        JSONArray connection = new JSONArray();
        JSONObject singleConnection = new JSONObject();
        connection.add(singleConnection);
        readerJp.set("parameter.connection", connection);

        // 设置stepType
        setUsed("connect");
        // Without --connect the step type falls back to DataxType.DEFAULT and the datasource to an
        // empty string.
        readerJp.set("stepType",
                rawArgs.containsKey("connect") ?
                        getDatabaseTypeFromUrl(this.get("connect")).getType()
                        : DataxType.DEFAULT.getType());
        singleConnection.put("datasource", rawArgs.containsKey("connect") ?
                getDatabaseFromUrl(this.get("connect")) : "");
        setUsed("columns");
        // --columns 'a,b' becomes the array [a, b] with no trimming of spaces; without the option
        // the column list is ['*'].
        readerJp.set("parameter.column", rawArgs.containsKey("columns") ?
                rawArgs.get("columns").getKey().split(",") : new String[]{"*"});
        setUsed("query");
        // querySql and table default to an empty array, not an empty string, when their option is
        // absent.
        singleConnection.put("querySql", rawArgs.containsKey("query") ?
                rawArgs.get("query").getKey() : new String[0]);

        setUsed("table");
        singleConnection.put("table", rawArgs.containsKey("table") ?
                rawArgs.get("table").getKey() : new String[0]);
        setUsed("where");
        readerJp.set("parameter.where", rawArgs.containsKey("where") ?
                rawArgs.get("where").getKey() : "");
    }

    private void sqoopImportWriterConvert(DIJsonProcessor writerJp) {
        // The writer starts as HDFS and is switched to Hive only when --hive-import is present.
        writerJp.set("stepType", DataxType.HDFS.getType());

        setUsed("target-dir");
        writerJp.set("parameter.path", rawArgs.containsKey("target-dir") ?
                rawArgs.get("target-dir").getKey() : "");
        setUsed("fields-terminated-by");
        writerJp.set("parameter.fieldDelimiter", rawArgs.containsKey("fields-terminated-by") ?
                rawArgs.get("fields-terminated-by").getKey() : "");
        setUsed("null-string");
        setUsed("null-non-string");
        // null-non-string is written first and then overwritten by null-string when given, so
        // null-string wins. Example: --null-string '\\N' --null-non-string 'NULL' leaves
        // nullFormat as \N; with neither option it is an empty string.
        writerJp.set("parameter.nullFormat", rawArgs.containsKey("null-non-string") ?
                rawArgs.get("null-non-string").getKey() : "");
        writerJp.set("parameter.nullFormat", rawArgs.containsKey("null-string") ?
                rawArgs.get("null-string").getKey() :
                writerJp.get("parameter.nullFormat"));
        setUsed("hive-import");
        if (rawArgs.containsKey("hive-import")) {
            // Hive mode keeps the path, delimiter and nullFormat already set and adds datasource
            // from --hive-database and table from --hive-table.
            writerJp.set("stepType", DataxType.HIVE.getType());
            setUsed("hive-database");
            writerJp.set("parameter.datasource", rawArgs.containsKey("hive-database") ?
                    rawArgs.get("hive-database").getKey() : "");
            setUsed("hive-table");
            writerJp.set("parameter.table", rawArgs.containsKey("hive-table") ?
                    rawArgs.get("hive-table").getKey() : new String[0]);
        }
    }

    private void sqoopExportReaderConvert(DIJsonProcessor readerJp) {
        // For export, the HDFS/Hive side is the reader. It reads the options the import writer
        // reads, except that its path comes from export-dir.
        readerJp.set("stepType", DataxType.HDFS.getType());

        setUsed("export-dir");
        readerJp.set("parameter.path", rawArgs.containsKey("export-dir") ?
                rawArgs.get("export-dir").getKey() : "");
        setUsed("fields-terminated-by");
        readerJp.set("parameter.fieldDelimiter", rawArgs.containsKey("fields-terminated-by") ?
                rawArgs.get("fields-terminated-by").getKey() : "");
        setUsed("null-string");
        setUsed("null-non-string");
        // Same precedence as the import writer: null-string overrides null-non-string.
        readerJp.set("parameter.nullFormat", rawArgs.containsKey("null-non-string") ?
                rawArgs.get("null-non-string").getKey() : "");
        readerJp.set("parameter.nullFormat", rawArgs.containsKey("null-string") ?
                rawArgs.get("null-string").getKey() :
                readerJp.get("parameter.nullFormat"));
        setUsed("hive-import");
        if (rawArgs.containsKey("hive-import")) {
            readerJp.set("stepType", DataxType.HIVE.getType());

            setUsed("hive-database");
            readerJp.set("parameter.datasource", rawArgs.containsKey("hive-database") ?
                    rawArgs.get("hive-database").getKey() : "");
            setUsed("hive-table");
            readerJp.set("parameter.table", rawArgs.containsKey("hive-table") ?
                    rawArgs.get("hive-table").getKey() : new String[0]);
        }
    }

    /**
     * Mirror of the import reader without the where clause; --connect picks the step type and
     * datasource of the target database.
     */
    private void sqoopExportWriterConvert(DIJsonProcessor writerJp) {
        JSONArray connection = new JSONArray();
        JSONObject singleConnection = new JSONObject();
        connection.add(singleConnection);
        writerJp.set("parameter.connection", connection);

        // 设置stepType
        setUsed("connect");
        writerJp.set("stepType",
                rawArgs.containsKey("connect") ?
                        getDatabaseTypeFromUrl(this.get("connect")).getType()
                        : DataxType.DEFAULT.getType());
        singleConnection.put("datasource", rawArgs.containsKey("connect") ?
                getDatabaseFromUrl(this.get("connect")) : "");
        setUsed("columns");
        writerJp.set("parameter.column", rawArgs.containsKey("columns") ?
                rawArgs.get("columns").getKey().split(",") : new String[]{"*"});
        setUsed("query");
        singleConnection.put("querySql", rawArgs.containsKey("query") ?
                rawArgs.get("query").getKey() : new String[0]);

        setUsed("table");
        singleConnection.put("table", rawArgs.containsKey("table") ?
                rawArgs.get("table").getKey() : new String[0]);
    }

    private List<String> getKeySet() {
        return rawArgs.keySet().stream().toList();
    }

    private String get(String key) {
        // Throws NullPointerException for an absent key, so each caller checks containsKey first.
        return rawArgs.get(key).getKey();
    }

    /**
     * Keeps the value and sets the used flag; absent keys are ignored, which lets mapping methods
     * call it before checking whether the option exists.
     */
    private void setUsed(String key) {
        if (rawArgs.containsKey(key)) {
            rawArgs.put(key, Pair.of(this.get(key), true));
        }
    }

    private void exportArgsHaveNotBeenCovered() {
        List<String> argsNotCovered = new ArrayList<>();
        for (String key : getKeySet()) {
            // Options never passed to setUsed, such as m from '-m 1', are collected and logged at
            // info level for manual mapping.
            if (Boolean.FALSE.equals(rawArgs.get(key).getValue())) {
                argsNotCovered.add(key);
            }
        }
        if (!argsNotCovered.isEmpty()) {
            log.info("sqoop可配置参数过多，工具尚未覆盖全部参数，请检查下列参数是否需要映射到DI节点：{}" +
                    "（注意，部分参数需要手动写入到Dw数据源，而不是在DI节点中）", argsNotCovered);
        }
    }

    /**
     * 从jdbc url中解析数据源类型
     *
     * @param jdbcUrl jdbcUrl
     * @return 返回数据源类型，无法识别时返回DEFAULT
     */
    public static DataxType getDatabaseTypeFromUrl(String jdbcUrl) {
        String url = jdbcUrl.substring(5);
        if (url.contains("://")) {
            url = url.substring(0, url.indexOf("://"));
        }
        // Matches by substring in enum declaration order, so the first constant whose type string
        // occurs in that prefix wins.
        for (DataxType type : DataxType.values()) {
            if (url.contains(type.getType())) {
                return type;
            }
        }
        return DataxType.DEFAULT;
    }

    /**
     * 从jdbc url中解析数据库名
     *
     * @param jdbcUrl jdbcUrl
     * @return 返回数据库名，url不合法时返回空串
     */
    public static String getDatabaseFromUrl(String jdbcUrl) {
        try {
            URI uri = new URI(jdbcUrl.substring(5)); // 去掉 "jdbc:" 开头
            String databaseName = uri.getPath().substring(1); // 去掉路径中的 "/"符号
            return databaseName;
        } catch (Exception e) {
            log.warn("jdbcURL不合法，请检查其内部是否有局部变量", e.getMessage());
            return "";
        }
    }
}
