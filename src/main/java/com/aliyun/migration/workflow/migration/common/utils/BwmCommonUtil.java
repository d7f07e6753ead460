/*
 * Static helpers for the migration code. They expand $name references from JVM system properties,
 * move values between string-valued and object-valued maps, and turn dates into local date-times.
 * They also resolve program types from a code or a name, find plugin directories, and restrict
 * names to an allowed character set and length. The only shared state is a logger and a
 * precompiled pattern, so the methods can be called in any order.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.constant.BwmCommonConstant;
import com.aliyun.migration.teleport.common.element.meta.Version;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * @Description bwm 公共方法
 */
public class BwmCommonUtil {
    private static final Logger log = LoggerFactory.getLogger(BwmCommonUtil.class);

    /**
     * 表达式${}内容 regex
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("(\\$)\\{?(\\w+)\\}?");

    /**
     * 替换变量
     * @param param 含变量的字符串
     * @return String 变量替换后的字符串
     */
    public static String replaceVariable(final String param) {
        Map<String, String> mapping = new HashMap<>();

        // The pattern takes $ plus a word, with braces that are optional and need not pair, so
        // "$x", "${x}", "${x" and "$x}" all capture x.
        Matcher matcher = VARIABLE_PATTERN.matcher(param);
        while (matcher.find()) {
            String variable = matcher.group(2);
            String value = System.getProperty(variable);
            // A missing or blank property keeps the matched text, so an unknown "${missing}" stays
            // exactly as written.
            if (StringUtils.isBlank(value)) {
                value = matcher.group();
            }
            // Keys are the full match text, so a repeated reference is stored once, and "$a" and
            // "${a}" get separate keys. With a=1, "$a-${a}" becomes "1-1". Values are quoted at
            // replacement, so a '$' in them is inserted literally.
            mapping.put(matcher.group(), value);
        }

        // Each match is replaced where it stands, so "$a" never rewrites the start of "$ab".
        return VARIABLE_PATTERN.matcher(param).replaceAll(found -> Matcher.quoteReplacement(mapping.get(found.group())));
    }

    /**
     * Null or empty input yields a new empty map. Otherwise the result is a copy of the entries
     * with the values typed as Object.
     */
    public static Map<String, Object> convertObjMap(Map<String, String> dataMap) {
        Map<String, Object> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(dataMap)) {
            return resultMap;
        }
        resultMap.putAll(dataMap);
        return resultMap;
    }

    public static Map<String, String> convertStrMap(Map<String, Object> dataMap) {
        Map<String, String> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(dataMap)) {
            return resultMap;
        }
        // Entries whose value is null are dropped, and every other value is stored as its
        // toString().
        dataMap.forEach((k, v) -> {
            if (Objects.isNull(v)) {
                return;
            }
            resultMap.put(k, v.toString());
        });
        return resultMap;
    }

    public static Map<String, Object> convertMapFromStr(String str) {
        if (StringUtils.isBlank(str)) {
            return new HashMap<>();
        }
        // Blank text returns a new empty map without parsing. Anything else is parsed by
        // BwmJsonUtil into a raw Map.
        return BwmJsonUtil.parseObject(str, Map.class);
    }

    public static LocalDateTime dateToLocalDateTime(Date date) {
        if (Objects.isNull(date)) {
            log.error("date is null, default use now()");
            // A null date falls back to the current time instead of failing.
            return LocalDateTime.now();
        }
        Instant instant = date.toInstant();
        // The host's default zone decides the wall-clock result, so the same Date can give
        // different values on different machines.
        ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
        return zonedDateTime.toLocalDateTime();
    }

    public static String getTaskNameByInput(String input) {
        if (StringUtils.isBlank(input) || !input.contains(".")) {
            return input;
        }
        // Keeps the text after the last dot. "proj.flow.task" gives "task", and "proj." gives an
        // empty string.
        return input.substring(input.lastIndexOf(".") + 1);
    }

    public static String createConvertMetaVersion() {
        return Version.ofLatestConvertVersion().toString();
    }

    public static CodeProgramType getCodeType(String nodeType) {

        if (StringUtils.isBlank(nodeType)) {
            return null;
        }

        CodeProgramType codeProgramType = null;

        // All-digit text is looked up as a numeric code, so "10" goes to getNodeTypeByCode(10).
        // Digit strings beyond int range make parseInt throw NumberFormatException.
        if(NumberUtils.isDigits(nodeType)) {
            codeProgramType = CodeProgramType.getNodeTypeByCode(Integer.parseInt(nodeType));
        } else {
            codeProgramType = CodeProgramType.getNodeTypeByName(nodeType);
        }
        return codeProgramType;

    }

    public static String getPluginLoadPath() {
        return System.getProperty("plugin.path", BwmCommonConstant.PLUGIN_PATH);
    }

    public static String getPluginExternalLoadPath() {
        // The environment variable wins. If it is blank, a warning is logged and the system
        // property of the same name is used, then the PLUGIN_PATH constant.
        String pluginPath = System.getenv("plugin.external.path");
        if (StringUtils.isBlank(pluginPath)) {
            log.warn("not found env : plugin.external.path ");
            return System.getProperty("plugin.external.path", BwmCommonConstant.PLUGIN_PATH);
        }
        return pluginPath;
    }

    public static String nameDwStandard(String name) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        // 只允许中文、数字、字母、._, 其余字符替换成_
        name = name.replaceAll("[^a-zA-Z0-9._\\u4e00-\\u9fa5]", "_");

        // 长度达到99时截断，并以时间戳结尾，总长为99
        if (name.length() >= 99) {
            // With a 13-digit millisecond timestamp, the first 86 characters are kept and the
            // timestamp is appended, for a total of 99. A name of exactly 99 characters is also
            // rewritten.
            String timestamp = String.valueOf(System.currentTimeMillis());
            name = name.substring(0, 99 - timestamp.length()) + timestamp;
        }

        return name;
    }
}
