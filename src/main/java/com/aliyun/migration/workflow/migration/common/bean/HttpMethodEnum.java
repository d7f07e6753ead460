/*
 * Lists the HTTP request methods a caller can choose from.
 */
package com.aliyun.migration.workflow.migration.common.bean;

/**
 * http请求方法枚举
 */
public enum HttpMethodEnum {
    POST, GET, DELETE, HEAD, PUT, OPTIONS, PATCH
}
