/*
 * Holds the fields of a create-file response, filled by TeaModel.build from the keys Data,
 * ErrorCode, ErrorMessage, HttpStatusCode, RequestId, Success, BusinessId and RequestAction. Data
 * is typed Object, so whatever value the response carries is kept without a fixed shape and must
 * be cast or converted by whoever reads it. Each setter returns this instance for chaining.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

import java.util.Map;

/**
 * 重写sdk CreateFileResponseBody 返回字段解析
 *
 */
public class CustomCreateFileResponseBody extends TeaModel {
    /**
     * Each NameInMap value is the key TeaModel looks up in the map, so it must match the
     * response's key casing.
     */
    @NameInMap("Data")
    public Object data;

    @NameInMap("ErrorCode")
    public String errorCode;

    @NameInMap("ErrorMessage")
    public String errorMessage;

    @NameInMap("HttpStatusCode")
    public Integer httpStatusCode;

    @NameInMap("RequestId")
    public String requestId;

    @NameInMap("Success")
    public Boolean success;

    @NameInMap("BusinessId")
    public Long businessId;
    @NameInMap("RequestAction")
    public String requestAction;
    /**
     * Fills a new instance from the map through TeaModel.build, which matches map keys to the
     * NameInMap names and may throw, hence the throws clause.
     */
    public static CustomCreateFileResponseBody build(Map<String, ?> map) throws Exception {
        CustomCreateFileResponseBody self = new CustomCreateFileResponseBody();
        return TeaModel.build(map, self);
    }

    /**
     * Returns this typed as Object, so chaining another setter after it needs a cast.
     */
    public Object setData(java.lang.Object data) {
        this.data = data;
        return this;
    }
    public Object getData() {
        return this.data;
    }

    public CustomCreateFileResponseBody setRequestAction(String requestAction) {
        this.requestAction = requestAction;
        return this;
    }
    public String getRequestAction() {
        return this.requestAction;
    }

    public CustomCreateFileResponseBody setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }
    public String getErrorCode() {
        return this.errorCode;
    }

    public CustomCreateFileResponseBody setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
    public String getErrorMessage() {
        return this.errorMessage;
    }

    public CustomCreateFileResponseBody setHttpStatusCode(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
        return this;
    }
    public Integer getHttpStatusCode() {
        return this.httpStatusCode;
    }

    public CustomCreateFileResponseBody setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
    public String getRequestId() {
        return this.requestId;
    }

    public CustomCreateFileResponseBody setSuccess(Boolean success) {
        this.success = success;
        return this;
    }
    public Boolean getSuccess() {
        return this.success;
    }

    public CustomCreateFileResponseBody setBusinessId(Long businessId) {
        this.businessId = businessId;
        return this;
    }
    public Long getBusinessId() {
        return this.businessId;
    }

}
