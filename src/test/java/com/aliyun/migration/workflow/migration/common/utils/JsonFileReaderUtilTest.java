/*
 * Checks that the JSON reader walks a folder and its subfolders and keeps only .json files whose
 * content is not blank. It returns those files three ways: as text, as typed objects or as maps.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonFileReaderUtilTest {

    @Test
    void readsEveryJsonFileUnderFolder(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("a.json"), "{\"workflowId\":\"w1\"}");
        Files.createDirectories(folder.resolve("sub"));
        Files.writeString(folder.resolve("sub/b.json"), "{\"workflowId\":\"w2\"}");
        Files.writeString(folder.resolve("empty.json"), "{}");
        // blank.json holds only a space and c.txt is not a .json file, so neither appears in any
        // of the results below.
        Files.writeString(folder.resolve("blank.json"), " ");
        Files.writeString(folder.resolve("c.txt"), "{\"workflowId\":\"w3\"}");
        String dir = folder.toString();

        // Each file's text comes back with a trailing newline; the expected list puts empty.json
        // before sub/b.json, so the test also pins that order.
        assertEquals(List.of("{\"workflowId\":\"w1\"}\n", "{}\n", "{\"workflowId\":\"w2\"}\n"), JsonFileReaderUtil.readJsonFiles(dir));
        // The "{}" file still yields a Workflow, whose id is null; Arrays.asList is used because
        // List.of rejects null elements.
        assertEquals(Arrays.asList("w1", null, "w2"),
            JsonFileReaderUtil.readJsonFilesAsObject(dir, Workflow.class).stream().map(Workflow::getWorkflowId).toList());
        List<Map<String, Object>> maps = JsonFileReaderUtil.readJsonFilesAsMap(dir);
        // Only two maps come back, so the "{}" file gives no entry here, unlike the object list
        // above.
        assertEquals(List.of("w1", "w2"), maps.stream().map(map -> map.get("workflowId")).toList());
        // A path to a single file rather than a folder gives an empty list.
        assertTrue(JsonFileReaderUtil.readJsonFiles(folder.resolve("a.json").toString()).isEmpty());
    }
}
