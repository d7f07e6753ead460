/*
 * Stand-in for the transformer's node helper: tells whether a node type (by name, any letter case) is an EMR type.
 * Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.utils;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;

public class NodeUtils {

    public static boolean isEmrNode(String nodeType) {
        CodeProgramType type = CodeProgramType.getNodeTypeByName(nodeType);
        return type != null && type.name().startsWith("EMR_");
    }
}
