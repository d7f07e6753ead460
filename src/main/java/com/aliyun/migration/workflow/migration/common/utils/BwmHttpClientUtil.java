/*
 * Wraps one shared, pooled Apache HttpClient and plain HttpURLConnection downloads in static
 * helpers for JSON-style requests, multipart upload and file download. The static block sizes the
 * pool and builds the request config before it creates the client, and the upload, download and
 * request helpers then execute on that same client. httpRequest dispatches by method to a doXxx
 * builder, logs the request and response at the chosen level, and reads the body through
 * parseResponse and getCharSet. After each pooled call a finally block closes expired and idle
 * connections. URL downloads bypass the pool, make up to three attempts in total, and delete the
 * file an attempt wrote when that attempt fails.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.workflow.migration.common.bean.HttpClientRes;
import com.aliyun.migration.workflow.migration.common.bean.HttpGetWithEntity;
import com.aliyun.migration.workflow.migration.common.bean.HttpMethodEnum;
import com.aliyun.migration.workflow.migration.common.bean.LogLevel;
import com.aliyun.securitysdk.SecurityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.tomcat.util.http.fileupload.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public final class BwmHttpClientUtil {

    private static final Logger log = LoggerFactory.getLogger(BwmHttpClientUtil.class);

    /**
     * Same logger as log: the URL download methods write through log and the rest write through
     * logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(BwmHttpClientUtil.class);

    /**
     * Connect timeout in milliseconds; with the socket and pool-lease timeouts below, it feeds
     * requestConfig.
     */
    private static final Integer MAX_TIME_OUT = 5000;

    private static final Integer MAX_SO_TIME_OUT = 30000;

    /**
     * How long a call waits to lease a connection from the pool, in milliseconds.
     */
    private static final Integer MAX_REQUEST_TIME_OUT = 5000;

    private static final Integer MAX_CONN = 200;

    /**
     * Allows at most 10 concurrent connections per route out of 200 in total, so a burst to one
     * host waits for a lease and fails after MAX_REQUEST_TIME_OUT.
     */
    private static final Integer MAX_CONN_PER_HOST = 10;

    /**
     * Passed in seconds to closeIdleConnections, where zero closes every connection that is idle
     * in the pool at that moment.
     */
    private static final Integer MAX_IDLE_TIME_OUT = 0;

    /**
     * Shared by the single client and by the cleanup in each finally block.
     */
    private static final PoolingHttpClientConnectionManager POOL_CONN_MANAGER = new PoolingHttpClientConnectionManager();

    private static RequestConfig requestConfig;

    private static CloseableHttpClient httpClient;

    /**
     * Filled once in the static block and passed as-is by httpRequestWithJsonHeader, so any change
     * to it affects every later call.
     */
    private static final Map<String, String> DEFAULT_JSON_HEADER = new HashMap<>();

    static {
        POOL_CONN_MANAGER.setMaxTotal(MAX_CONN);  // 最大总并发连接数
        POOL_CONN_MANAGER.setDefaultMaxPerRoute(MAX_CONN_PER_HOST);  // 单Route（即每域名）的并发数
        // requestConfig must be built before getConnection runs, because getConnection reads it as
        // the client's default config; with the order swapped, the client would get the library
        // default config without these timeouts.
        requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(MAX_REQUEST_TIME_OUT)
                .setSocketTimeout(MAX_SO_TIME_OUT)
                .setConnectTimeout(MAX_TIME_OUT)
                .build();
        // getConnection is called only here, so every pooled call shares this one client.
        httpClient = getConnection();

        DEFAULT_JSON_HEADER.put("Content-Type", "application/json;charset=UTF-8");
    }

    /**
     * 保证HTTP的url以http协议开头
     */
    public static String supplyHttpProtol(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Posts srcFile as the multipart part named "file" and returns the response body as text, or
     * null when it cannot be read; any failure, including one from the SSRF check, is rethrown as
     * a META_FILE_UPLOAD_FAILED BwmException.
     */
    public static String uploadFile(String url, Map<String, String> headers, File srcFile) {
        String tgtFilePath = "";
        FileBody fileBody = new FileBody(srcFile, ContentType.MULTIPART_FORM_DATA, srcFile.getName());
        HttpPost httpPost = new HttpPost(url);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(StandardCharsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setContentType(ContentType.MULTIPART_FORM_DATA);
        builder.addPart("file", fileBody);
        HttpEntity httpEntity = builder.build();
        httpPost.setEntity(httpEntity);
        addHeader(httpPost, headers);
        try {
            // SSRF checking is started just before the call and stopped in finally, so it is
            // scoped to this request.
            SecurityUtil.startSSRFNetHookChecking(url);
            CloseableHttpResponse execute = httpClient.execute(httpPost);
            tgtFilePath = parseResponse(execute);
        } catch (Exception e) {
            logger.error("upload file error", e);
            throw BwmException.asBwmException(BwmServiceErrorCode.META_FILE_UPLOAD_FAILED);
        } finally {
            // Stale pooled connections are evicted after each call, whether it succeeded or
            // failed.
            POOL_CONN_MANAGER.closeExpiredConnections();
            POOL_CONN_MANAGER.closeIdleConnections(MAX_IDLE_TIME_OUT, TimeUnit.SECONDS);
            SecurityUtil.stopSSRFNetHookChecking();
        }
        return tgtFilePath;
    }

    /**
     * Writes the body to tgtFile only on status 200; any other status returns normally and leaves
     * tgtFile untouched. A save failure from saveToFile is also caught here and rethrown wrapped
     * in a RuntimeException.
     */
    public static void downloadFile(String url, Map<String, String> headers, File tgtFile) {
        HttpGetWithEntity httpGet = new HttpGetWithEntity(url);
        addHeader(httpGet, headers);
        try {
            SecurityUtil.startSSRFNetHookChecking(url);
            // try-with-resources closes the response after the body has been written, which
            // releases its pooled connection.
            try (CloseableHttpResponse execute = httpClient.execute(httpGet)) {
                int statusCode = execute.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    saveToFile(execute.getEntity(), tgtFile);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("HttpClientUtils.httpRequest HttpException caught, URL:" + url
                    + ", msg:", e);
        } finally {
            POOL_CONN_MANAGER.closeExpiredConnections();
            POOL_CONN_MANAGER.closeIdleConnections(MAX_IDLE_TIME_OUT, TimeUnit.SECONDS);
            SecurityUtil.stopSSRFNetHookChecking();
        }
    }

    /**
     * Callers pass retryCount 0; each IOException deletes this attempt's file and recurses with
     * the count increased, so calls with counts 0, 1 and 2 make three attempts before the last
     * failure is rethrown.
     */
    public static File downloadUrlToTempFile(String downloadUrl, String fileName, String fileSuffix, int retryCount) throws IOException {
        log.info("开始下载文件，URL: {}", downloadUrl);
        // A new temp file is created on each attempt, so a retry never writes into the previous
        // attempt's partial file.
        Path tempPath = Files.createTempFile(fileName, fileSuffix);
        File tempFile = tempPath.toFile();
        log.debug("创建临时文件: {}", tempFile.getAbsolutePath());
        try {
            SecurityUtil.startSSRFNetHookChecking(downloadUrl);
            URL url = new URL(downloadUrl);
            // This path does not use the pooled client and has its own timeouts: 30 s to connect
            // and 60 s to read.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);

            // For status 400 and above, getInputStream throws an IOException, so HTTP errors are
            // retried the same way as network errors.
            try (InputStream in = connection.getInputStream()) {
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // file.
                long bytesCopied = Files.copy(in, tempPath, StandardCopyOption.REPLACE_EXISTING);
                log.info("文件下载成功，URL: {}, 临时文件路径: {}, 文件大小: {} bytes",
                        downloadUrl, tempFile.getAbsolutePath(), bytesCopied);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            try {
                // The failed attempt's file is removed before retrying or giving up.
                Files.deleteIfExists(tempPath);
                log.warn("下载失败，已清理临时文件: {}", tempPath);
            } catch (IOException deleteException) {
                log.warn("下载失败且无法清理临时文件: {}", tempPath, deleteException);
            }
            log.error("文件下载失败，URL: {}", downloadUrl, e);
            if (retryCount < 2) {
                return downloadUrlToTempFile(downloadUrl, fileName, fileSuffix, ++retryCount);
            }
            throw new IOException("Failed to download file from URL: " + downloadUrl, e);
        } finally {
            SecurityUtil.stopSSRFNetHookChecking();
        }

        return tempFile;
    }


    /**
     * Decodes the whole download with the platform default charset, then deletes the temp file.
     */
    public static String getUrlFileContent(String downloadUrl) throws IOException {
        File tempFile = downloadUrlToTempFile(downloadUrl, "temp", ".txt", 0);
        String result = new String(Files.readAllBytes(tempFile.toPath()));
        if(tempFile.exists()){
            tempFile.delete();
        }
        return result;
    }

    /**
     * Uses the same retry scheme as downloadUrlToTempFile but writes to a file the caller gives;
     * on each failure that file is deleted, even if it held content before the call.
     */
    public static File downloadUrlToFile(String downloadUrl, File targetFile, int retryCount) throws IOException {
        try {
            SecurityUtil.startSSRFNetHookChecking(downloadUrl);
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);

            try (InputStream in = connection.getInputStream()) {
                long bytesCopied = Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                log.info("文件下载成功，URL: {}, 临时文件路径: {}, 文件大小: {} bytes",
                        downloadUrl, targetFile.getAbsolutePath(), bytesCopied);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            try {
                Files.deleteIfExists(targetFile.toPath());
                log.warn("下载失败，已清理临时文件: {}", targetFile);
            } catch (IOException deleteException) {
                log.warn("下载失败且无法清理临时文件: {}", targetFile, deleteException);
            }
            log.error("文件下载失败，URL: {}", downloadUrl, e);
            if (retryCount < 2) {
                return downloadUrlToFile(downloadUrl, targetFile, ++retryCount);
            }
            throw new IOException("Failed to download file from URL: " + downloadUrl, e);
        } finally {
            SecurityUtil.stopSSRFNetHookChecking();
        }
        return targetFile;
    }

    /**
     * Creates a fresh temp directory named from tenantId and the current time, and downloads each
     * map entry into it, using the key as file name and the value as URL. Files are fetched one at
     * a time; an exception stops the loop and leaves earlier files in place.
     */
    public static File downloadUrlsToTempFolder(Map<String, String> downloadFileUrl, String tenantId) throws IOException {
        log.info("开始下载文件，URL: {}", downloadFileUrl);
        Path tempPath = Files.createTempDirectory(tenantId + "_" + System.currentTimeMillis());
        File tempPathFile = tempPath.toFile();
        // createTempDirectory has already created the folder, so forceMkdir only confirms that it
        // exists.
        FileUtils.forceMkdir(tempPathFile);
        log.debug("批量下载文件到临时路径: {}", tempPathFile.getAbsolutePath());
        for (String fileName : downloadFileUrl.keySet()) {
            String downloadUrl = downloadFileUrl.get(fileName);
            // Names that leave the folder after normalizing are rejected: with base /tmp/t_1,
            // "../x" becomes /tmp/x and fails startsWith, while "" or "." resolve to the base
            // itself.
            Path basePath = tempPath.toAbsolutePath().normalize();
            Path targetPath = basePath.resolve(fileName).normalize();
            if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            File tempFile = targetPath.toFile();
            // Each file gets its own budget of three attempts.
            downloadUrlToFile(downloadUrl, tempFile, 0);
        }
        return tempPathFile;
    }

    /**
     * tgtFile is created or truncated before the entity is checked, so a null entity leaves an
     * empty file.
     */
    private static void saveToFile(HttpEntity entity, File tgtFile) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(tgtFile)) {
            if (entity != null) {
                entity.writeTo(fileOutputStream);
            }
            logger.info("File saved successfully.");
        } catch (IOException e) {
            logger.error("file saved error ", e);
            throw BwmException.asBwmException(BwmServiceErrorCode.META_FILE_SAVE_FAILED);
        }
    }

    /**
     * LaxRedirectStrategy follows redirects for POST and DELETE as well as GET and HEAD, and a
     * retry handler with count 0 turns off automatic retries after I/O failures.
     */
    private static CloseableHttpClient getConnection() {

        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy())
                .setConnectionManager(POOL_CONN_MANAGER)
                .setDefaultRequestConfig(requestConfig)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(0, false))
                .build();

        if (POOL_CONN_MANAGER.getTotalStats() != null) {
            logger.warn("now client pool {}", POOL_CONN_MANAGER.getTotalStats().toString());
        }

        return httpClient;
    }

    /**
     * Sends Content-Type application/json;charset=UTF-8 and logs at debug level.
     */
    public static HttpClientRes httpRequestWithJsonHeader(HttpMethodEnum methodType, String url, String body) {
        return httpRequest(methodType, url, body, DEFAULT_JSON_HEADER, LogLevel.debug);
    }

    public static HttpClientRes httpRequest(HttpMethodEnum methodType, String url, String body,
                                            Map<String, String> headerMap) {
        return httpRequest(methodType, url, body, headerMap, LogLevel.debug);
    }

    /**
     * Returns null for a method type that none of the branches handle; any exception, including a
     * failed request, is rethrown wrapped in a RuntimeException that names the URL.
     */
    public static HttpClientRes httpRequest(HttpMethodEnum methodType, String url, String body,
                                            Map<String, String> headerMap, LogLevel logLevel) {
        HttpClientRes clientRes;
        try {
            CloseableHttpResponse response = null;

            // HEAD and DELETE ignore body; only GET, POST, PUT and PATCH use it.
            if (methodType.equals(HttpMethodEnum.HEAD)) {
                response = doHead(url, headerMap);
            } else if (methodType.equals(HttpMethodEnum.DELETE)) {
                response = doDelete(url, headerMap);
            } else if (methodType.equals(HttpMethodEnum.POST)) {
                response = doPost(url, body, headerMap);
            } else if (methodType.equals(HttpMethodEnum.PUT)) {
                response = doPut(url, body, headerMap);
            } else if (methodType.equals(HttpMethodEnum.GET)) {
                response = doGet(url, body, headerMap);
            } else if (methodType.equals(HttpMethodEnum.PATCH)) {
                response = doPatch(url, body, headerMap);
            } else {
                //no method
                logger.error("method not fit, methodType:" + methodType.name());
                return null;
            }

            // Request details are logged only after the request has returned, so a call that
            // throws logs nothing here.
            List<String> reqLogs = new ArrayList<>();
            reqLogs.add("====HttpClient RequestURL: " + url);
            reqLogs.add("====HttpClient RequestHeader: " + JSON.toJSONString(headerMap));
            reqLogs.add("====HttpClient RequestBody: " + body);
            httpLog(reqLogs, logLevel);

            int statusCode = response.getStatusLine().getStatusCode();
            List<Header> headerList = new ArrayList<>();
            // Status and headers are read before parseResponse consumes the entity.
            headerList.addAll(Arrays.asList(response.getAllHeaders()));
            String responseBody = parseResponse(response);

            List<String> respLogs = new ArrayList<>();
            respLogs.add("====HttpClient ResponseCode: " + statusCode);
            respLogs.add("====HttpClient ResponseBody: " + responseBody);
            httpLog(respLogs, logLevel);

            // responseBody is null when parseResponse could not read the entity.
            clientRes = new HttpClientRes(statusCode, headerList, responseBody);

        } catch (Exception e) {
            throw new RuntimeException("HttpClientUtils.httpRequest HttpException caught, URL:" + url
                    + ", msg:", e);
        } finally {
            POOL_CONN_MANAGER.closeExpiredConnections();
            POOL_CONN_MANAGER.closeIdleConnections(MAX_IDLE_TIME_OUT, TimeUnit.SECONDS);
        }

        return clientRes;
    }


    /**
     * Writes each line at the single level that logLevel names; none or an empty list writes
     * nothing.
     */
    private static void httpLog(List<String> contents, LogLevel logLevel) {
        if (CollectionUtils.isEmpty(contents) || LogLevel.none == logLevel) {
            return;
        }

        if (LogLevel.info == logLevel) {
            for (String content : contents) {
                logger.info(content);
            }
        }

        if (LogLevel.debug == logLevel) {
            for (String content : contents) {
                logger.debug(content);
            }
        }

        if (LogLevel.warn == logLevel) {
            for (String content : contents) {
                logger.warn(content);
            }
        }

        if (LogLevel.error == logLevel) {
            for (String content : contents) {
                logger.error(content);
            }
        }
    }


    /**
     * An empty or null body sends no entity. The entity is typed text/plain with UTF-8, but a
     * Content-Type given in headers takes precedence, because the client adds the entity's type
     * only when no such header is set.
     */
    private static CloseableHttpResponse doPost(String url, String bodyJsonParams, Map<String, String> headers) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        if (StringUtils.isNotEmpty(bodyJsonParams)) {
            httpPost.setEntity(new StringEntity(bodyJsonParams, StandardCharsets.UTF_8));
        }
        addHeader(httpPost, headers);
        return httpClient.execute(httpPost);
    }

    /**
     * Body and header handling is the same as in doPost.
     */
    private static CloseableHttpResponse doPatch(String url, String bodyJsonParams, Map<String, String> headers) throws IOException {
        HttpPatch httpPatch = new HttpPatch(url);
        if (StringUtils.isNotEmpty(bodyJsonParams)) {
            httpPatch.setEntity(new StringEntity(bodyJsonParams, StandardCharsets.UTF_8));
        }
        addHeader(httpPatch, headers);
        return httpClient.execute(httpPatch);
    }

    /**
     * Body and header handling is the same as in doPost.
     */
    private static CloseableHttpResponse doPut(String url, String bodyJsonParams, Map<String, String> headers) throws IOException {
        HttpPut httpPut = new HttpPut(url);
        if (StringUtils.isNotEmpty(bodyJsonParams)) {
            httpPut.setEntity(new StringEntity(bodyJsonParams, StandardCharsets.UTF_8));
        }
        addHeader(httpPut, headers);
        return httpClient.execute(httpPut);
    }

    private static CloseableHttpResponse doDelete(String url, Map<String, String> headers) throws IOException {
        HttpDelete httpDelete = new HttpDelete(url);
        addHeader(httpDelete, headers);
        return httpClient.execute(httpDelete);
    }

    private static CloseableHttpResponse doGet(String url, String bodyJsonParams, Map<String, String> headers) throws IOException {
        if (StringUtils.isNotBlank(bodyJsonParams)) {
            Map<String, Object> paramMap = JSON.parseObject(bodyJsonParams, new TypeReference<HashMap<String, Object>>() {
            });
            List<NameValuePair> paramList = new ArrayList<>();
            if (!CollectionUtils.isEmpty(paramMap)) {
                for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                    paramList.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
                }
            }
            String fmtParamStr = null;
            if (!CollectionUtils.isEmpty(paramList)) {
                fmtParamStr = URLEncodedUtils.format(paramList, Consts.UTF_8);
            }
            if (StringUtils.isNotBlank(fmtParamStr)) {
                if (url.contains("?")) {
                    url = String.format("%s&%s", url, fmtParamStr);
                } else {
                    url = String.format("%s?%s", url, fmtParamStr);
                }
            }
        }
        HttpGetWithEntity httpGet = new HttpGetWithEntity(url);
        // The same body is also attached as an application/json entity; a whitespace-only body is
        // not parsed into parameters but is still attached.
        if (StringUtils.isNotEmpty(bodyJsonParams)) {
            httpGet.setEntity(new StringEntity(bodyJsonParams, ContentType.APPLICATION_JSON));
        }
        addHeader(httpGet, headers);
        return httpClient.execute(httpGet);
    }

    private static CloseableHttpResponse doHead(String url, Map<String, String> headers) throws IOException {

        HttpHead httpHead = new HttpHead(url);
        addHeader(httpHead, headers);
        return httpClient.execute(httpHead);
    }


    /**
     * Decodes the entity with the charset named in its Content-Type, or else UTF-8. A null entity
     * or an unknown charset name makes EntityUtils.toString throw, which is logged and turned into
     * a null result.
     */
    private static String parseResponse(CloseableHttpResponse response) {
        String defaultCharset = "UTF-8";
        if (response.getEntity() != null &&
                response.getEntity().getContentType() != null) {
            Header type = response.getEntity().getContentType();
            logger.debug("Type:" + type.getValue());
            String charset = getCharSet(type.getValue());

            if (!StringUtils.isEmpty(charset)) {
                defaultCharset = charset;
            }
        }
        try {
            return EntityUtils.toString(response.getEntity(), defaultCharset);
        } catch (Exception e) {
            logger.error("解析http返回值出错啦" + e.toString());
        }


        return null;
    }

    /**
     * Returns the text after the last "charset=" up to the next ";", or null when there is none;
     * for example, "text/html; charset=GBK; q=1" gives "GBK".
     */
    private static String getCharSet(String content) {
        //原理利用正则找图charset=<要找到的字符串>;
        String regex = ".*charset=([^;]*).*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(1); //这里的1是获取小括号里面的值
        } else {
            return null;
        }
    }

    /**
     * Uses addHeader, so a name already set on the request gets a second value instead of being
     * replaced; a null or empty map adds nothing.
     */
    private static void addHeader(HttpUriRequest httpUriRequest, Map<String, String> headers) {
        if (httpUriRequest != null && headers != null && !headers.keySet().isEmpty()) {
            Set<String> keySet = headers.keySet();
            for (String key : keySet) {
                String value = headers.get(key);
                httpUriRequest.addHeader(key, value);
            }
        }
    }

}
