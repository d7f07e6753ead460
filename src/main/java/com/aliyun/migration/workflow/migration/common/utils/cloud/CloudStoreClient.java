package com.aliyun.migration.workflow.migration.common.utils.cloud;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Storage client contract. AbstractCloudClient implements setProgressListener and leaves the other
 * methods to subclasses.
 */
public interface CloudStoreClient {

    void uploadFile(String bucketName, String objectKey, String localFilePath);

    void downloadFile(String bucketName, String objectKey, String localFilePath);

    void uploadFile(String bucketName, String objectKey, InputStream inputStream, String mimeType);

    void createFile(String bucketName, String objectKey, String fileContent);

    void uploadAndMergeFolder(String bucketName, String objectKey, String localFolder);

    /**
     * Unlike the other upload methods, this one declares a checked Exception, so callers must
     * handle failures.
     */
    void uploadFileWithException(String bucketName, String objectKey, InputStream inputStream, String mimeType) throws Exception;
    
    /**
     * Overloads downloadFile: this two-argument form returns a stream, while the three-argument
     * form writes to localFilePath.
     */
    InputStream downloadFile(String bucketName, String objectKey);

    String getFileUrl(String bucketName, String objectKey);

    String getTempFileUrl(String bucketName, String objectKey, Long duration);

    /**
     * Takes several keys, all within one bucket.
     */
    void deleteFile(String bucketName, List<String> objectKeys);

    void release();

    /**
     * AbstractCloudClient keeps only the most recently set listener.
     */
    void setProgressListener(ProgressListener progressListener);


    /**
     * 计算上传文件的签名
     *
     * @param request        request
     * @param response       response
     * @param callbackUrl    上传之后回调的地址
     * @param callbackBucket 上传到哪个bucket下
     * @param objectKey      上传的文件名
     * @param maxSize        最大文件大小
     * @throws ServletException ServletException
     * @throws IOException      IOException
     */
    void getSignature(HttpServletRequest request, HttpServletResponse response, String callbackUrl, String callbackBucket, String objectKey, Long maxSize)
            throws ServletException, IOException;

    /**
     * 计算上传文件的签名
     *
     * @param request        request
     * @param response       response
     * @param callbackUrl    上传之后回调的地址
     * @param callbackBucket 上传到哪个bucket下
     * @param objectKey      上传的文件名
     * @throws ServletException ServletException
     * @throws IOException      IOException
     */
    void getSignature(HttpServletRequest request, HttpServletResponse response, String callbackUrl, String callbackBucket, String objectKey, Long maxSize, Long downloadExpire)
            throws ServletException, IOException;

    /**
     * 校验回调的签名
     *
     * @throws ServletException ServletException
     * @throws IOException      IOException
     */
    void verifySignature(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    STSCredentials getSTSCredentials(String bucket, String objectKey, String actions, Long expireSeconds);
}
