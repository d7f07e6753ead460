/*
 * Receives upload progress for a bucket object and supplies the reporting interval.
 */
package com.aliyun.migration.workflow.migration.common.utils.cloud;

public interface ProgressListener {
    void uploadProgress(String bucketName, String objectName, Integer progress);

    long getIntervalTimeMs();
}
