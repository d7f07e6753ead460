package com.aliyun.migration.workflow.migration.common.convert.datax2di;

/**
 * Step types of a DI job. The database types are looked up by their name inside a JDBC URL, in
 * declaration order, so DEFAULT (matching every URL) stays last.
 */
public enum DataxType {
    MYSQL("mysql"),
    POSTGRESQL("postgresql"),
    ORACLE("oracle"),
    SQLSERVER("sqlserver"),
    DB2("db2"),
    HIVE("hive"),
    HDFS("hdfs"),
    DEFAULT("");

    private final String type;

    DataxType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
