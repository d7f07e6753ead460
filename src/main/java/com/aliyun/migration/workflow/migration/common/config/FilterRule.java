/*
 * Parses one filter rule from a JSON string and decides whether an item with a given id and name
 * passes it. A rule names its element (workflow or node), its type (black or white list), the
 * field to compare (id or name) and a comma-separated list of values. The nested enums map the
 * loose JSON forms of these settings onto constants. isMatch applies the list only when all four
 * parts are present, and FilterRuleGroup picks which rule applies to which element.
 */
package com.aliyun.migration.workflow.migration.common.config;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class FilterRule {
    private FilterType type;
    private FilterElement element;
    private FilterFieldType field;
    private String value;
    private List<String> valueList;

    /**
     * Each key is optional, and an unrecognised element, type or field leaves that field null. The
     * value is split on commas and each piece is trimmed, so "a, b ,c" gives [a, b, c]; a null or
     * empty value leaves valueList null.
     */
    public FilterRule(String jsonStr) {
        JSONObject obj = JSONObject.parseObject(jsonStr);
        if (obj.containsKey("element")) {
            element = FilterElement.getFilterElement(obj.getString("element"));
        }
        if (obj.containsKey("type")) {
            type = FilterType.getFilterType(obj.get("type"));
        }
        if (obj.containsKey("field")) {
            field = FilterFieldType.getFilterFieldType(obj.get("field"));
        }
        if (obj.containsKey("value")) {
            value = obj.getString("value");
            if (value != null && !value.equals("")) {
                valueList = new ArrayList<>();
                // 逗号分隔字符串
                Arrays.stream(value.split(",")).forEach(item -> valueList.add(item.trim()));
            }
        }
    }

    /**
     * A rule missing its type, element, field or values matches everything. Otherwise a white list
     * passes only listed ids or names and a black list passes only unlisted ones: with field ID
     * and white list [a, b], id "b" passes and "c" fails. A blank id or name passes a black list
     * but fails a white list.
     */
    public Boolean isMatch(String id, String name) {

        if (type != null && element != null && field != null && valueList != null && !valueList.isEmpty()) {

            if (field.equals(FilterFieldType.ID)) {
                if (StringUtils.isBlank(id)) {
                    // 拉起到白名单中, 但id为空也不行，必须是有值
                    return ObjectUtils.equals(type, FilterType.BLACK);
                }
                if (type.equals(FilterType.WHITE)) {
                    return valueList.contains(id);
                } else if (type.equals(FilterType.BLACK)) {
                    return !valueList.contains(id);
                }
            } else if (field.equals(FilterFieldType.NAME)) {
                if (StringUtils.isBlank(name)) {
                    // 拉起到白名单中, 但name为空也不行，必须是有值
                    return ObjectUtils.equals(type, FilterType.BLACK);
                }
                if (type.equals(FilterType.WHITE)) {
                    return valueList.contains(name);
                } else if (type.equals(FilterType.BLACK)) {
                    return !valueList.contains(name);
                }
            }
            return false;
        }

        return true;
    }

    public FilterType getType() {
        return type;
    }

    public FilterElement getElement() {
        return element;
    }

    public FilterFieldType getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public List<String> getValueList() {
        return valueList;
    }

    /**
     * White and black list modes; code is the numeric form that getFilterType also accepts.
     */
    public enum FilterType {
        BLACK("black", (byte)0), WHITE("white", (byte)1);

        String value;
        byte code;

        FilterType(String value, byte code) {
            this.value = value;
            this.code = code;
        }

        public String getValue() {
            return value;
        }

        public Byte getCode() {
            return code;
        }

        /**
         * Strings are matched first against the names ignoring case, then against the codes
         * written as digits, so "WHITE", "white" and "1" all give WHITE. Integer and Byte are
         * matched by code, so 0 gives BLACK; other number types such as Long, and unknown values,
         * give null.
         */
        public static FilterType getFilterType(Object type) {
            if (type instanceof String) {
                // 先根据字符串判断
                for (FilterType filterType : FilterType.values()) {
                    if (filterType.getValue().equalsIgnoreCase((String)type)) {
                        return filterType;
                    }
                }

                // 再根据code字符串判断
                for (FilterType filterType : FilterType.values()) {
                    if (String.valueOf(filterType.getCode()).equalsIgnoreCase((String)type)) {
                        return filterType;
                    }
                }

            }

            if (type instanceof Integer || type instanceof Byte) {
                for (FilterType filterType : FilterType.values()) {
                    if (filterType.getCode() == ((Number)type).intValue()) {
                        return filterType;
                    }
                }
            }

            return null;
        }
    }

    public enum FilterElement {
        WORKFLOW("workflow"), NODE("node");

        String value;

        FilterElement(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches "workflow" or "node" ignoring case; any other text, or null, gives null.
         */
        public static FilterElement getFilterElement(String element) {
            for (FilterElement filterElement : FilterElement.values()) {
                if (filterElement.getValue().equalsIgnoreCase(element)) {
                    return filterElement;
                }
            }
            return null;
        }
    }

    /**
     * Which item property a rule compares, the id or the name.
     */
    public enum FilterFieldType {
        ID("id", (byte)0), NAME("name", (byte)1);

        String value;
        byte code;

        FilterFieldType(String value, byte code) {
            this.value = value;
            this.code = code;
        }

        public String getValue() {
            return value;
        }

        public Byte getCode() {
            return code;
        }

        /**
         * Works like FilterType.getFilterType: "id", "name", "0" or "1" as strings, 0 or 1 as
         * Integer or Byte, and null otherwise.
         */
        public static FilterFieldType getFilterFieldType(Object fieldType) {
            if (fieldType instanceof String) {
                // 先根据字符串判断
                for (FilterFieldType filterFieldType : FilterFieldType.values()) {
                    if (filterFieldType.getValue().equalsIgnoreCase((String)fieldType)) {
                        return filterFieldType;
                    }
                }

                // 再根据code字符串判断
                for (FilterFieldType filterFieldType : FilterFieldType.values()) {
                    if (String.valueOf(filterFieldType.getCode()).equalsIgnoreCase((String)fieldType)) {
                        return filterFieldType;
                    }
                }
            }

            if (fieldType instanceof Integer || fieldType instanceof Byte) {
                for (FilterFieldType filterFieldType : FilterFieldType.values()) {
                    if (filterFieldType.getCode() == ((Number)fieldType).intValue()) {
                        return filterFieldType;
                    }
                }
            }

            return null;
        }

    }
}
