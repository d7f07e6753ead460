/*
 * Base for cloud store clients that reports upload progress to an optional listener while another
 * thread reads the stream. Progress is the share of the starting available() count already
 * consumed. After the stream drains, statObject checks the stored object, and only if that
 * succeeds does the listener get 100.
 */
package com.aliyun.migration.workflow.migration.common.utils.cloud;

import com.aliyun.migration.api.exception.HealthCheckException;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCloudClient implements CloudStoreClient {
    private static final Logger log = LoggerFactory.getLogger(AbstractCloudClient.class);


    private ProgressListener progressListener;

    /**
     * Polls available() on the stream to report the percent consumed, and stops when it reaches 0
     * or throws. A null or already-empty stream returns at once, with no 100 reported. An
     * interrupt ends the wait at once, with the interrupt flag set and no 100 reported.
     */
    protected void uploadProgress(String bucketName, String objectName,
                                  InputStream inputStream) {
        int total = -1;
        try {
            if (inputStream == null || inputStream.available() == 0) { // 流空或流.available()=0直接返回
                return;
            }
            // This starting count is the 100 percent base, so available() must reflect the
            // remaining upload size.
            total = inputStream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (true) {
            try {
                // For example, total 1000 with 250 still available gives (1000 - 250) * 100 / 1000
                // = 75.
                int progress = (int) ((double) (total - inputStream.available()) * 100 / total);
                // 回调上传进度
                if (progressListener != null) {
                    progressListener.uploadProgress(bucketName,objectName,progress);
                }
                if (inputStream.available() == 0) {
                    break;
                }
            } catch (IOException e) {
                break;
            }
            try {
                // A positive listener interval sets the poll period; with no listener or a zero or
                // negative interval it is 100 ms.
                Thread.sleep(progressListener!= null && progressListener.getIntervalTimeMs() > 0 ? progressListener.getIntervalTimeMs() : 100); // 默认睡0.1秒
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }
        try {
            // Any failure here is logged and no 100 is reported.
            statObject(bucketName, objectName); // 检查云上文件是否存在
            if (progressListener != null) {
                progressListener.uploadProgress(bucketName,objectName,100);
            }
        }catch (Exception e){
            log.error(objectName + "上传失败, e:" + e.getMessage(), e);
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public abstract void healthCheck() throws HealthCheckException;
    public abstract void statObject(String bucketName, String objectName) throws Exception;
}
