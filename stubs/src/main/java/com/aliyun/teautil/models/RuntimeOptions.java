// Stand-in for the target service SDK's per-call runtime options (timeouts and retry settings).
package com.aliyun.teautil.models;

/**
 * Unlike the SDK class, this stub does not extend TeaModel, so TeaModel.build cannot fill it, and
 * it has only five of the SDK's options.
 */
public class RuntimeOptions {
    public Boolean autoretry;
    public Integer maxAttempts;
    public Integer readTimeout;
    public Integer connectTimeout;
    public String backoffPolicy;

    public RuntimeOptions setAutoretry(Boolean autoretry) {
        this.autoretry = autoretry;
        return this;
    }

    public RuntimeOptions setMaxAttempts(Integer maxAttempts) {
        this.maxAttempts = maxAttempts;
        return this;
    }

    public RuntimeOptions setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public RuntimeOptions setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public RuntimeOptions setBackoffPolicy(String backoffPolicy) {
        this.backoffPolicy = backoffPolicy;
        return this;
    }
}
