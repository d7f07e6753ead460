package com.aliyun.migration.spec.domain.dataworks;

import lombok.Data;

/**
 * An asynchronous job of the target service that the client waits for: what started it, on which element, and the
 * type, status and error the service last reported for it.
 */
@Data
public class DwNewideAsyncJobLog {

    private String jobId;

    private String apiName;

    private ElementType elementType;

    private String elementId;

    private JobType jobType;

    private JobStatus jobStatus;

    private String errorMsg;

    public enum ElementType {
        WORKFLOW
    }

    /**
     * The service's job type, upper-cased.
     */
    public enum JobType {
        IMPORTWORKFLOWDEFINITION
    }

    /**
     * The service's job status, upper-cased.
     */
    public enum JobStatus {
        RUNNING,
        SUCCESS,
        FAIL
    }
}
