/*
 * Stand-in for the transformer's script helper: puts one resource reference line per resource ahead of a script,
 * written as a comment of the script's language (SQL types "--", others "##"). Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.utils;

import java.util.ArrayList;
import java.util.List;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import org.apache.commons.lang3.StringUtils;

public class DataStudioCodeUtils {

    public static String addResourceReference(CodeProgramType type, String code, List<String> resources) {
        if (resources == null || resources.isEmpty()) {
            return code;
        }
        String commentPrefix = ".sql".equals(type.getExtension()) ? "--" : "##";
        List<String> lines = new ArrayList<>();
        resources.forEach(resource -> lines.add(commentPrefix + "@resource_reference{\"" + resource + "\"}"));
        if (StringUtils.isNotEmpty(code)) {
            lines.add(code);
        }
        return String.join("\n", lines);
    }
}
