/*
 * Resolves a node type string to a CodeProgramType and tells whether it is one of the script node
 * types listed in BwmCommonConstant. getNodeType first tries the string as a type name. Only if
 * isPositiveInteger accepts the string does it then try it as a numeric code. nodeTypeInList adds
 * the list check on top.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.constant.BwmCommonConstant;
import com.cronutils.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ScriptNodeUtil
 *
 */
public class BwmScriptNodeUtil {
    /**
     * 判断当前nodeType是否在定义内
     * @param nodeTypeStr 节点definition nodeType
     * @return true:在允许的类型中
     */
    public static Boolean nodeTypeInList(String nodeTypeStr) {
        CodeProgramType type = getNodeType(nodeTypeStr);
        return type != null && BwmCommonConstant.BwmScriptNode.typeList.contains(type);
    }

    public static CodeProgramType getNodeType(String nodeTypeStr) {
        CodeProgramType nodeType = CodeProgramType.getNodeTypeByName(nodeTypeStr);

        // 已经转换成功,返回
        if (nodeType != null) {
            return nodeType;
        }
        // 非正整数类型，不进行接下来的逻辑转换
        if(!isPositiveInteger(nodeTypeStr)){
            return null;
        }
        // 尝试转换为code
        try {
            // A digit string beyond int range makes parseInt throw, which is caught here and ends
            // in null.
            nodeType = CodeProgramType.getNodeTypeByCode(Integer.parseInt(nodeTypeStr));
            return nodeType;
        } catch (Exception ignore) {
        }
        return null;
    }

    // 判断一个元素是否全部由数字组成
    public static boolean isPositiveInteger(String s)
    {
        if (StringUtils.isEmpty(s))
            return false;

        // Accepts one or more ASCII digits, so "0" and "007" pass while "-1" and "1.5" fail.
        String pattern = "^\\d+$";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(s);
        return matcher.matches();
    }

}
