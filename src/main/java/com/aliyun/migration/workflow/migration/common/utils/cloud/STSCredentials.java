package com.aliyun.migration.workflow.migration.common.utils.cloud;

/**
 * Temporary credentials an object store hands out for direct access to its objects. The library's only store, the
 * local file client, hands out none, so nothing in it reads or fills their values.
 */
public class STSCredentials {
}
