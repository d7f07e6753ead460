/*
 * Collects the text of every regular file ending in ".json" under a directory tree and optionally
 * parses each text into objects or maps. readJsonFiles walks the tree, sorts the paths and reads
 * each file through readFileContent. The two converting methods call readJsonFiles first and hand
 * each text to BwmJsonUtil. Each failure is logged and skipped, so a caller always gets a list,
 * possibly empty, and never an exception from these checks.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFileReaderUtil {
    private static final Logger log = LoggerFactory.getLogger(JsonFileReaderUtil.class);

    /**
     * 读取指定目录下的所有JSON文件内容
     *
     * @param directoryPath 目录路径
     * @return JSON文件内容列表
     */
    public static List<String> readJsonFiles(String directoryPath) {
        // A blank, missing or non-directory path yields a new empty list rather than null.
        if (StringUtils.isBlank(directoryPath)) {
            log.warn("Directory path is blank");
            return new ArrayList<>();
        }

        Path path = Paths.get(directoryPath);
        if (!Files.exists(path)) {
            log.warn("Directory does not exist: {}", directoryPath);
            return new ArrayList<>();
        }

        if (!Files.isDirectory(path)) {
            log.warn("Path is not a directory: {}", directoryPath);
            return new ArrayList<>();
        }

        List<String> jsonContents = new ArrayList<>();

        // Files.walk recurses into subdirectories and the stream is closed by try-with-resources.
        // The suffix check is case-sensitive, so "a.JSON" is skipped. Sorting gives a
        // deterministic path order.
        try (Stream<Path> paths = Files.walk(path)) {
            List<Path> jsonFiles = paths
                    .filter(entry -> Files.isRegularFile(entry))
                    .filter(p -> p.toString().endsWith(".json"))
                    .sorted()
                    .collect(Collectors.toList());

            for (Path jsonFilePath : jsonFiles) {
                String content = readFileContent(jsonFilePath.toFile());
                // Blank texts are dropped, including files whose read failed before any line was
                // appended.
                if (StringUtils.isNotBlank(content)) {
                    jsonContents.add(content);
                }
            }
        } catch (IOException e) {
            // If the walk cannot start, nothing has been added and the empty list is returned.
            log.error("Failed to traverse directory: {}", directoryPath, e);
        }

        return jsonContents;
    }

    /**
     * 读取文件内容
     *
     * @param file 文件对象
     * @return 文件内容字符串
     */
    private static String readFileContent(File file) {
        StringBuilder content = new StringBuilder();
        // Every line gets a "\n", so line endings are normalised and a file holding "{}" yields
        // "{}\n". On a read error, the lines read so far are still returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            log.error("Failed to read file: {}", file.getAbsolutePath(), e);
        }
        return content.toString();
    }

    /**
     * 读取指定目录下的所有JSON文件并转换为指定对象类型
     *
     * @param directoryPath 目录路径
     * @param clazz         目标对象类型
     * @param <T>           对象类型泛型
     * @return 对象列表
     */
    public static <T> List<T> readJsonFilesAsObject(String directoryPath, Class<T> clazz) {
        List<String> jsonContents = readJsonFiles(directoryPath);
        List<T> objects = new ArrayList<>();

        // Each text is parsed on its own, so one malformed file is logged with its full text and
        // skipped without stopping the rest. Null results are also skipped.
        for (String jsonContent : jsonContents) {
            try {
                T object = BwmJsonUtil.parseObject(jsonContent, clazz);
                if (object != null) {
                    objects.add(object);
                }
            } catch (Exception e) {
                log.error("Failed to parse JSON content to {}: {}", clazz.getSimpleName(), jsonContent, e);
            }
        }

        return objects;
    }

    /**
     * 读取指定目录下的所有JSON文件并转换为Map对象
     *
     * @param directoryPath 目录路径
     * @return Map对象列表
     */
    public static List<Map<String, Object>> readJsonFilesAsMap(String directoryPath) {
        List<String> jsonContents = readJsonFiles(directoryPath);
        List<Map<String, Object>> maps = new ArrayList<>();

        for (String jsonContent : jsonContents) {
            try {
                Map<String, Object> map = BwmJsonUtil.parseMap(jsonContent);
                // Empty maps are dropped too, so a file containing only "{}" adds nothing.
                if (map != null && !map.isEmpty()) {
                    maps.add(map);
                }
            } catch (Exception e) {
                log.error("Failed to parse JSON content to Map: {}", jsonContent, e);
            }
        }

        return maps;
    }
}
