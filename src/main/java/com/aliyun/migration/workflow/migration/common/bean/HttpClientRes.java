/*
 * Holds the status code, headers and body of one HTTP response; Lombok @Data supplies the
 * accessors.
 */
package com.aliyun.migration.workflow.migration.common.bean;

import java.util.List;

import lombok.Data;
import org.apache.http.Header;

@Data
public class HttpClientRes {
    // http状态码
    private int statusCode;
    // http的响应头
    private List<Header> heads;
    // http的响应体
    private String responseBody;

    public HttpClientRes(int statusCode, List<Header> heads, String responseBody) {
        this.statusCode = statusCode;
        this.heads = heads;
        this.responseBody = responseBody;
    }

    /**
     * True for any 2xx code, so 204 counts as success while 304 does not.
     */
    public Boolean isOk() {
        return statusCode >= 200 && statusCode < 300;
    }
}
