/*
 * Implements the cloud storage client contract as a no-op: every upload, download, delete, signing
 * and credential call returns without touching any store or the HTTP response. Methods that must
 * return something return null, so callers of this client get no data and must tolerate null
 * streams, URLs and credentials.
 */
package com.aliyun.migration.workflow.migration.common.utils.cloud;

import com.aliyun.migration.api.exception.HealthCheckException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class LocalFileClient extends AbstractCloudClient {

    @Override
    public void healthCheck() throws HealthCheckException {
        //do nothing
    }

    @Override
    public void statObject(String bucketName, String objectName) throws Exception {
        //do nothing
    }

    @Override
    public void uploadFile(String bucketName, String objectName, String uploadFile) {
        //do nothing
    }

    @Override
    public void downloadFile(String bucketName, String objectName, String downloadFile) {
        //do nothing
    }

    @Override
    public void uploadFile(String bucketName, String objectName, InputStream inputStream, String contentType) {
        //do nothing
    }

    @Override
    public void createFile(String bucketName, String objectName, String content) {
        //do nothing
    }

    @Override
    public void uploadAndMergeFolder(String bucketName, String objectName, String uploadFile) {
        //do nothing
    }

    @Override
    public void uploadFileWithException(String bucketName, String objectName, InputStream inputStream, String contentType) throws Exception {
        //do nothing
    }

    /**
     * Always returns null rather than an empty stream, so a caller that reads from the result
     * without a null check will fail.
     */
    @Override
    public InputStream downloadFile(String bucketName, String objectName) {
        return null;
    }

    /**
     * No URL is produced; the null result applies to both the permanent and the temporary URL
     * methods.
     */
    @Override
    public String getFileUrl(String bucketName, String objectName) {
        return null;
    }

    @Override
    public String getTempFileUrl(String bucketName, String objectName, Long expireTime) {
        return null;
    }

    @Override
    public void deleteFile(String bucketName, List<String> objectNames) {
        //do nothing
    }

    @Override
    public void release() {
        //do nothing
    }

    /**
     * Writes nothing to the response, so the caller's HTTP reply carries no signature body unless
     * something else writes one.
     */
    @Override
    public void getSignature(HttpServletRequest request,
                             HttpServletResponse response,
                             String callbackUrl,
                             String callbackBucket,
                             String objectKey,
                             Long maxSize) throws ServletException, IOException {
        //do nothing
    }

    @Override
    public void getSignature(HttpServletRequest request,
                             HttpServletResponse response,
                             String callbackUrl,
                             String callbackBucket, String objectKey,
                             Long maxSize,
                             Long downloadExpire) throws ServletException, IOException {
        //do nothing
    }

    /**
     * Accepts any request: it neither checks a signature nor rejects the call, because it never
     * throws.
     */
    @Override
    public void verifySignature(HttpServletRequest request,
                                HttpServletResponse response) throws ServletException, IOException {
        //do nothing
    }

    /**
     * Returns null instead of credentials, so any caller that uses them must handle the missing
     * object.
     */
    @Override
    public STSCredentials getSTSCredentials(String roleArn, String roleSessionName, String policy, Long expireSecond) {
        return null;
    }
}
