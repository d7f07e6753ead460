package com.aliyun.migration.workflow.migration.common.bean;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A GET request that may carry a body.
 */
public class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {

    public HttpGetWithEntity(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
