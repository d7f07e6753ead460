/*
 * Translates a SQL Server writer job JSON into the integration step layout in a DIJsonProcessor.
 * convert reads the first connection's jdbcUrl as a single string along with its table array, plus
 * the column, session, preSql and postSql arrays. It then writes them with defaults under
 * parameter.* paths, and a datasource name derived from the JDBC URL takes the URL's place.
 */
package com.aliyun.migration.workflow.migration.common.convert.datax2di;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SqlServer2SqlServerForDataXWriterConverter extends AbstractDataxConverter {

    private static final Logger log = LoggerFactory.getLogger(SqlServer2SqlServerForDataXWriterConverter.class);

    @Override
    public void convert(JSONObject writerJson, DIJsonProcessor writerJp) {
        // With no parameter object the method logs and returns before writerJp is touched.
        JSONObject parameter = writerJson.getJSONObject("parameter");
        if (parameter == null) {
            log.warn("reader.parameter.can.not.be.null");
            return;
        }
        String username = parameter.containsKey("username") ? parameter.getString("username") : "";
        String password = parameter.containsKey("password") ? parameter.getString("password") : "";
        String jdbcUrl = "";
        List<String> table = new ArrayList<>();
        List<String> column = new ArrayList<>();
        List<String> session = new ArrayList<>();
        List<String> preSql = new ArrayList<>();
        List<String> postSql = new ArrayList<>();
        // A batchSize key that is present with a null value also yields null here and so falls
        // back to the default below.
        Integer batchSize = parameter.containsKey("batchSize") ? parameter.getInteger("batchSize") : null;

        if (parameter.containsKey("connection")) {
            // Only the first connection is read; jdbcUrl is taken as one string and stays empty
            // when the key is absent.
            JSONObject connection = (JSONObject)parameter.getJSONArray("connection").get(0);
            jdbcUrl = connection.containsKey("jdbcUrl") ? connection.getString("jdbcUrl") : "";
            if (connection.containsKey("table")) {
                connection.getJSONArray("table").forEach(x -> table.add(x.toString()));
            }
        }
        if (parameter.containsKey("column")) {
            parameter.getJSONArray("column").forEach(x -> column.add(x.toString()));
        }
        if (parameter.containsKey("session")) {
            parameter.getJSONArray("session").forEach(x -> session.add(x.toString()));
        }
        if (parameter.containsKey("preSql")) {
            parameter.getJSONArray("preSql").forEach(x -> preSql.add(x.toString()));
        }
        if (parameter.containsKey("postSql")) {
            parameter.getJSONArray("postSql").forEach(x -> postSql.add(x.toString()));
        }

        writerJp.set("stepType", DIType.SQLSERVER.getStepType());
        // Defaults: no columns becomes ["*"], missing session, preSql or postSql becomes an empty
        // array, and a missing batchSize becomes 256.
        writerJp.set("parameter.column", CollectionUtils.isEmpty(column) ? new String[] {"*"} : column.toArray());
        writerJp.set("parameter.session", CollectionUtils.isEmpty(session) ? new String[0] : session.toArray());
        writerJp.set("parameter.preSql", CollectionUtils.isEmpty(preSql) ? new String[0] : preSql.toArray());
        writerJp.set("parameter.postSql", CollectionUtils.isEmpty(postSql) ? new String[0] : postSql.toArray());
        writerJp.set("parameter.batchSize", batchSize == null ? 256 : batchSize.intValue());
        // Only the first table is kept, as a plain string rather than an array; for tables [a, b]
        // the output is "a", and with none it is an empty string.
        writerJp.set("parameter.table", table.isEmpty() ? "" : table.get(0));
        // The datasource is derived from the URL by the inherited getDatabaseFromUrl; an absent
        // jdbcUrl passes an empty string.
        writerJp.set("parameter.datasource", getDatabaseFromUrl(jdbcUrl));
    }
}
