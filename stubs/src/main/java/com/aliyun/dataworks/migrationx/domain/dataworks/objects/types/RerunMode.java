/*
 * Stand-in for the transformer's rerun modes of a node; the names match the workflow model's rerun modes. Written
 * from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.types;

public enum RerunMode {
    ALL_ALLOWED,
    FAILURE_ALLOWED,
    ALL_DENIED
}
