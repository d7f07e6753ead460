/*
 * Stand-in for the target service's EMR job types, the kind of work an EMR code body runs. Written from what the
 * library calls.
 */
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

public enum EmrJobType {
    HIVE_SQL,
    SHELL,
    IMPALA_SQL,
    MR,
    PRESTO_SQL,
    SPARK,
    SPARK_SHELL,
    SPARK_SQL,
    KYUUBI
}
