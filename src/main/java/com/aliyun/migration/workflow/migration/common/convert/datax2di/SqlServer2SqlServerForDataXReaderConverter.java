/*
 * Translates a SQL Server reader job JSON into the integration step layout held by a
 * DIJsonProcessor. convert first copies the scalar fields and the first connection's jdbcUrl,
 * table and querySql arrays into local lists. It then writes defaulted values under parameter.*
 * paths. Finally it rebuilds parameter.connection as one entry, where a datasource name takes the
 * place of the raw JDBC URLs.
 */
package com.aliyun.migration.workflow.migration.common.convert.datax2di;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SqlServer2SqlServerForDataXReaderConverter extends AbstractDataxConverter {

    private static final Logger log = LoggerFactory.getLogger(SqlServer2SqlServerForDataXReaderConverter.class);

    @Override
    public void convert(JSONObject readerJson, DIJsonProcessor readerJp) {
        // Without a parameter object nothing is written, so readerJp keeps whatever it held before
        // the call.
        JSONObject parameter = readerJson.getJSONObject("parameter");
        if (parameter == null) {
            log.warn("reader.parameter.can.not.be.null");
            return;
        }
        String username = parameter.containsKey("username") ? parameter.getString("username") : "";
        String password = parameter.containsKey("password") ? parameter.getString("password") : "";
        List<String> jdbcUrl = new ArrayList<>();
        List<String> table = new ArrayList<>();
        List<String> column = new ArrayList<>();
        String splitPk = parameter.containsKey("splitPk") ? parameter.getString("splitPk") : "";
        String where = parameter.containsKey("where") ? parameter.getString("where") : "";
        List<String> querySql = new ArrayList<>();
        Integer fetchSize = parameter.containsKey("fetchSize") ? parameter.getInteger("fetchSize") : null;

        if (parameter.containsKey("connection")) {
            // Only the first element of the connection array is read; any further connections are
            // dropped from the output.
            JSONObject connection = (JSONObject)parameter.getJSONArray("connection").get(0);
            if (connection.containsKey("jdbcUrl")) {
                connection.getJSONArray("jdbcUrl").forEach(x -> jdbcUrl.add(x.toString()));
            }
            if (connection.containsKey("table")) {
                connection.getJSONArray("table").forEach(x -> table.add(x.toString()));
            }
            if (connection.containsKey("querySql")) {
                connection.getJSONArray("querySql").forEach(x -> querySql.add(x.toString()));
            }
        }
        if (parameter.containsKey("column")) {
            parameter.getJSONArray("column").forEach(x -> column.add(x.toString()));
        }

        readerJp.set("stepType", DIType.SQLSERVER.getStepType());
        // The database name comes from the first collected URL via the inherited
        // getDatabaseFromUrl, so at least one jdbcUrl entry must have been read above or get(0)
        // throws.
        readerJp.set("parameter.selectedDatabase", getDatabaseFromUrl(jdbcUrl.get(0)));
        // Blank values, such as a where clause of only spaces, are normalized to an empty string.
        readerJp.set("parameter.splitPk", StringUtils.isNotBlank(splitPk) ? splitPk : "");
        readerJp.set("parameter.where", StringUtils.isNotBlank(where) ? where : "");
        // An absent or empty column list becomes ["*"]; a fetchSize key that is missing or null
        // becomes 512.
        readerJp.set("parameter.column", CollectionUtils.isEmpty(column) ? new String[] {"*"} : column.toArray());
        readerJp.set("parameter.fetchSize", fetchSize == null ? 512 : fetchSize.intValue());

        // The output connection holds table, querySql and datasource, and table and querySql
        // become empty arrays when nothing was read. The source jdbcUrl is not carried over; the
        // same URL-derived name is reused for datasource as for selectedDatabase.
        JSONArray connection = new JSONArray();
        JSONObject singleConnection = new JSONObject();
        singleConnection.put("table", CollectionUtils.isEmpty(table) ? new String[0] : table.toArray());
        singleConnection.put("querySql", CollectionUtils.isEmpty(querySql) ? new String[0] : querySql.toArray());
        singleConnection.put("datasource", getDatabaseFromUrl(jdbcUrl.get(0)));
        connection.add(singleConnection);
        readerJp.set("parameter.connection", connection);
    }
}
