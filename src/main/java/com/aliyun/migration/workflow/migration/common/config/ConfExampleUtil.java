/*
 * Loads sample configuration JSON from classpath resources as examples. The scene-based methods
 * take a BwmSceneType directly or resolve one from source and target datasource details, read the
 * scene's converter config path, and fall back to "{}" when nothing readable is found. The reader
 * and merge-rule samples come from fixed paths and return readJsonFile's result unchanged. All
 * reading goes through readJsonFile, which returns null on any problem.
 */
package com.aliyun.migration.workflow.migration.common.config;

import com.aliyun.migration.api.enums.BwmSceneType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * 配置示例 Key
 *
 */
public class ConfExampleUtil {

    /**
     * Returns "{}" when the scene is null or has no mx config path, or when the resource is
     * missing, unreadable or blank, so callers always get a string.
     */
    public static String getConverterMxConfigExample(BwmSceneType bwmSceneType) {

        String ret = null;
        if (bwmSceneType != null && StringUtils.isNotBlank(bwmSceneType.getMxConfJsonPath())) {
            ret = readJsonFile(bwmSceneType.getMxConfJsonPath());
        }

        if (StringUtils.isNotBlank(ret)) {
            return ret;
        }

        return "{}";
    }

    /**
     * Resolves the scene with BwmSceneType.getMigrationSceneType; if that gives null, the result
     * is "{}".
     */
    public static String getConverterMxConfigExample(String srcDatasourceType, String srcDatasourceVersion,
                                                     String tgtDatasourceType, String tgtDatasourceVersion,
                                                     String tgtEngineType) {

        BwmSceneType bwmSceneType =
            BwmSceneType.getMigrationSceneType(srcDatasourceType, srcDatasourceVersion, tgtDatasourceType,
                tgtDatasourceVersion, tgtEngineType);

        return getConverterMxConfigExample(bwmSceneType);
    }

    public static String getConverterSelfConfigExample(BwmSceneType bwmSceneType) {

        String ret = null;
        if (bwmSceneType != null && StringUtils.isNotBlank(bwmSceneType.getSelfConfJsonPath())) {
            ret = readJsonFile(bwmSceneType.getSelfConfJsonPath());
        }

        if (StringUtils.isNotBlank(ret)) {
            return ret;
        }

        return "{}";
    }

    public static String getConverterSelfConfigExample(String srcDatasourceType, String srcDatasourceVersion,
                                                       String tgtDatasourceType, String tgtDatasourceVersion,
                                                       String tgtEngineType) {

        BwmSceneType bwmSceneType =
            BwmSceneType.getMigrationSceneType(srcDatasourceType, srcDatasourceVersion, tgtDatasourceType,
                tgtDatasourceVersion, tgtEngineType);

        return getConverterSelfConfigExample(bwmSceneType);
    }

    /**
     * Unlike the scene methods this has no fallback, so it returns null if the resource is missing
     * or cannot be read.
     */
    public static String getReaderConfigExample() {
        return readJsonFile("/conf/sample/read.json");
    }

    public static String getMergeRulesExample() {
        return readJsonFile("/conf/sample/default/merge-rules.json");
    }

    /**
     * Looks the path up relative to this class, so the leading slash the callers use makes it
     * absolute from the classpath root. Lines are read with the platform default charset and each
     * is followed by "\n", so non-empty content ends in a newline.
     */
    private static String readJsonFile(String path) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            // 获取资源文件的输入流
            inputStream = ConfExampleUtil.class.getResourceAsStream(path);
            // A missing resource is reported on stderr and gives null, which the scene methods
            // turn into "{}".
            if (inputStream == null) {
                System.err.println("Could not find file in resources.");
                return null;
            }
            // 使用BufferedReader读取输入流
            reader = new BufferedReader(new InputStreamReader(inputStream));
            // 创建StringBuilder来拼接内容
            StringBuilder contentBuilder = new StringBuilder();
            // 读取每一行
            String line;
            while ((line = reader.readLine()) != null) {
                // 追加行到StringBuilder
                contentBuilder.append(line).append("\n");
            }
            // 返回拼接好的JSON内容
            return contentBuilder.toString();
        } catch (IOException e) {
            // 输出异常堆栈
            e.printStackTrace();
            return null;
        } finally {
            // 关闭资源
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
