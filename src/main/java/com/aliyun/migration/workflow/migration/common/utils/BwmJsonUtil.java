/*
 * Converts between JSON text, Java objects, maps and the BwmJsonObject/BwmJsonArray wrappers,
 * using three static ObjectMapper instances that are configured once in the static block and
 * shared by every method. Most methods use the mapper that ignores annotations and carries the
 * custom String, date and org.json handlers. The *WithAnnotation methods and
 * toAnnotationJsonString use a second mapper that honours annotations but has none of those
 * handlers, and the third, unconfigured mapper is only a fallback in readValueFromJson. Parse
 * failures are logged and become null or an empty collection, while serialization failures return
 * a message string instead of JSON.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.workflow.migration.common.bean.BwmJsonArray;
import com.aliyun.migration.workflow.migration.common.bean.BwmJsonObject;
import com.aliyun.migration.workflow.migration.common.context.ApplicationContextUtil;
import com.aliyun.migration.workflow.migration.common.serializes.CustomLocalDateTimeDeserializer;
import com.aliyun.migration.workflow.migration.common.serializes.CustomLocalDateTimeSerializer;
import com.aliyun.migration.workflow.migration.common.serializes.CustomerDateDeserializer;
import com.aliyun.migration.workflow.migration.common.serializes.Object2StringDeserializer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.NumberSerializers;
import com.fasterxml.jackson.datatype.jsonorg.JSONArrayDeserializer;
import com.fasterxml.jackson.datatype.jsonorg.JSONArraySerializer;
import com.fasterxml.jackson.datatype.jsonorg.JSONObjectDeserializer;
import com.fasterxml.jackson.datatype.jsonorg.JSONObjectSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: Jackson 序列化工具
 */
public class BwmJsonUtil {
    private static final Logger log = LoggerFactory.getLogger(BwmJsonUtil.class);
    private final static ObjectMapper IGNORE_ANNOTATIONS_OBJECT_MAPPER = new ObjectMapper();
    /**
     * Honours annotations and ignores unknown properties and null fields, but gets neither
     * JavaTimeModule nor the custom module, so dates, String coercion and org.json types get
     * Jackson's default handling.
     */
    private final static ObjectMapper ANNOTATIONS_OBJECT_MAPPER = new ObjectMapper();
    /**
     * Keeps Jackson defaults, including failing on unknown properties; it is only used when
     * readValueFromJson cannot obtain an ObjectMapper bean.
     */
    private final static ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper();

    static {
        IGNORE_ANNOTATIONS_OBJECT_MAPPER.configure(MapperFeature.USE_ANNOTATIONS, Boolean.FALSE);//可忽略注解
        IGNORE_ANNOTATIONS_OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);//反序列化忽略未知成员变量
        IGNORE_ANNOTATIONS_OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);//字段属性不为null
        IGNORE_ANNOTATIONS_OBJECT_MAPPER.registerModule(new JavaTimeModule());//日期时间操作工具类
        SimpleModule simpleModule = new SimpleModule();
        //反序列在字段类型是String的字段上
        simpleModule.addDeserializer(String.class, new Object2StringDeserializer());//允许类型不匹配的属性
        simpleModule.addDeserializer(Date.class, new CustomerDateDeserializer());//自定义Date 反序列化器
        simpleModule.addDeserializer(LocalDateTime.class,new CustomLocalDateTimeDeserializer());//自定义LocalDateTime 反序列化器
        simpleModule.addSerializer(LocalDateTime.class,new CustomLocalDateTimeSerializer());//自定义LocalDateTime 序列化器
        //Integer 序列化为字符串
        simpleModule.addSerializer(Integer.class, new NumberSerializers.IntegerSerializer(String.class));
        //注册JSONArray、JSONObject
        simpleModule.addDeserializer(org.json.JSONArray.class, new JSONArrayDeserializer());
        simpleModule.addDeserializer(org.json.JSONObject.class, new JSONObjectDeserializer());
        simpleModule.addSerializer(org.json.JSONArray.class, new JSONArraySerializer());
        simpleModule.addSerializer(org.json.JSONObject.class, new JSONObjectSerializer());
        // This module is registered after JavaTimeModule, and Jackson consults later-registered
        // modules first, so the custom LocalDateTime handlers win over JavaTimeModule's.
        IGNORE_ANNOTATIONS_OBJECT_MAPPER.registerModule(simpleModule);

        ANNOTATIONS_OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);//反序列化忽略未知成员变量
        ANNOTATIONS_OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);//字段属性不为null
    }

    /**
     * 对象转换成对应的类
     *
     * @param jsonString
     * @param beanClass
     * @return
     */
    public static <T> T getObjectIgnoreAnnotations(String jsonString, Class<T> beanClass) {
        // A null string or class returns null without calling Jackson; Jackson's parse and binding
        // errors are IOExceptions, so they are logged with a stack trace and also give null.
        if (Objects.isNull(jsonString) || Objects.isNull(beanClass)) {
            return null;
        }
        try {
            return IGNORE_ANNOTATIONS_OBJECT_MAPPER.readValue(jsonString, beanClass);
        } catch (IOException e) {
            log.error("convert class error ", e);
        }
        return null;
    }

    /**
     * 对象转String
     *
     * @param obj
     * @return
     */
    public static String getJsonStringIgnoreAnnotations(Object obj) {
        // Null becomes an empty string, not the JSON literal null; on a serialization error the
        // message from doToStringException is returned in place of JSON, so a non-empty result
        // does not prove success.
        if (Objects.isNull(obj)) {
            return "";
        }
        try {
            return IGNORE_ANNOTATIONS_OBJECT_MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            return doToStringException(obj, e);
        }
    }

    /**
     * Builds a new, unshared mapper on each call with only the Date and org.json handlers; it uses
     * none of the static settings, so it honours annotations, fails on unknown properties and
     * writes null fields.
     */
    public static ObjectMapper getDefaultObjectMapper(){
        ObjectMapper objectMapper = new ObjectMapper();
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addDeserializer(Date.class, new CustomerDateDeserializer());
        simpleModule.addDeserializer(org.json.JSONArray.class,new JSONArrayDeserializer());
        simpleModule.addDeserializer(org.json.JSONObject.class, new JSONObjectDeserializer());
        simpleModule.addSerializer(org.json.JSONArray.class, new JSONArraySerializer());
        simpleModule.addSerializer(org.json.JSONObject.class, new JSONObjectSerializer());
        objectMapper.registerModule(simpleModule);
        return objectMapper;
    }

    /**
     * String 转 Object
     *
     * @param jsonString
     * @return
     */
    public static <T> T parseObject(String jsonString, Class<T> beanClass) {
        // Unlike the TypeReference overload, an empty string is passed on to Jackson, which fails
        // for lack of content; the error is logged, so both overloads return null for "".
        if (Objects.isNull(jsonString) || Objects.isNull(beanClass)) {
            return null;
        }
        try {
            return IGNORE_ANNOTATIONS_OBJECT_MAPPER.readValue(jsonString, beanClass);
        } catch (IOException e) {
            log.error(doToObjectException(e));
        }
        return null;
    }

    /**
     * Same null-on-failure contract as parseObject(String, Class), but annotations on beanClass
     * apply and the custom deserializers do not.
     */
    public static <T> T parseObjectWithAnnotation(String jsonString, Class<T> beanClass) {
        if (Objects.isNull(jsonString) || Objects.isNull(beanClass)) {
            return null;
        }
        try {
            return ANNOTATIONS_OBJECT_MAPPER.readValue(jsonString, beanClass);
        } catch (IOException e) {
            log.error(doToObjectException(e));
        }
        return null;
    }

    public static <T> T parseObject(String jsonString, TypeReference<T> typeReference) {
        // Null or empty input returns null before any parsing, and every exception type is caught
        // here, not only IOException.
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                return IGNORE_ANNOTATIONS_OBJECT_MAPPER.readValue(jsonString, typeReference);
            } catch (Exception e) {
                log.error(doToObjectException(e));
            }
        }
        return null;
    }

    /**
     * String 转 Object
     *
     * @param jsonString
     * @param
     * @return
     */
    public static BwmJsonObject parseObject(String jsonString) {
        // Null or empty input, and any exception thrown while BwmJsonObject parses the text, give
        // null with only the message logged.
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                return new BwmJsonObject(jsonString);
            } catch (Exception e) {
                log.error(doToObjectException(e));
            }
        }
        return null;
    }

    /**
     * String 转 Object
     *
     * @param
     * @param
     * @return
     */
    public static <T> T parseObject(JSONObject jsonObject, Class<T> beanClass) {
        // The JSONObject is written to text by the org.json serializer on the shared mapper and
        // then read back into beanClass; a null jsonObject becomes "" and so ends as null.
        return parseObject(toJsonString(jsonObject), beanClass);
    }

    /**
     * String to List
     *
     * @param jsonString
     * @param
     * @return
     */
    public static BwmJsonArray parseArray(String jsonString) {
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                return new BwmJsonArray(jsonString);
            } catch (Exception e) {
                log.error(doToObjectException(e));
            }
        }
        return null;
    }

    /**
     * String to List
     *
     * @param jsonString
     * @param beanClass
     * @return
     */
    public static <T> List<T> parseArray(String jsonString, Class<T> beanClass) {
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                // Builds the type ArrayList<beanClass> at run time so that elements are bound to
                // beanClass instead of to generic maps.
                JavaType javaType = IGNORE_ANNOTATIONS_OBJECT_MAPPER.getTypeFactory().constructParametricType(ArrayList.class, beanClass);
                return IGNORE_ANNOTATIONS_OBJECT_MAPPER.readValue(jsonString, javaType);
            } catch (Exception e) {
                log.error(doToListException(e));
            }
        }
        // Empty input and parse errors both return Collections.emptyList(), which is immutable, so
        // a caller that adds to the result must copy it first.
        return Collections.emptyList();
    }

    public static <T> List<T> parseArrayWithAnnotation(String jsonString, Class<T> beanClass) {
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                // Mirrors parseArray(String, Class) but uses the annotation-aware mapper, and
                // returns the same immutable empty list.
                JavaType javaType = ANNOTATIONS_OBJECT_MAPPER.getTypeFactory().constructParametricType(ArrayList.class, beanClass);
                return ANNOTATIONS_OBJECT_MAPPER.readValue(jsonString, javaType);
            } catch (Exception e) {
                log.error(doToListException(e));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Object to BwmJsonObject
     *
     * @param object
     * @return
     */
    public static BwmJsonObject toJsonObject(Object object) {
        if (Objects.isNull(object)) {
            return null;
        }
        try {
            // A String is treated as JSON text and parsed directly, because serializing it would
            // produce a quoted JSON string literal rather than an object. Other objects are
            // written out and the text is parsed again, so their null fields are absent from the
            // result.
            if(object instanceof String){
                return new BwmJsonObject(String.valueOf(object));
            }
            String js = IGNORE_ANNOTATIONS_OBJECT_MAPPER.writeValueAsString(object);
            return new BwmJsonObject(js);
        } catch (Exception e) {
            // A failure in either step is logged with the object's class name and gives null.
            log.error(doToStringException(object, e));
        }
        return null;
    }


    /**
     * 合并两个jsonObject
     *
     * @param baseObj
     * @param jsonObj
     * @return baseObj 返回的是第一个base对象，可重复使用
     */
    public static BwmJsonObject combineJsonObject(BwmJsonObject baseObj, BwmJsonObject jsonObj) {
        // Changes and returns baseObj by copying in every key of jsonObj, replacing same-named
        // values: base {a:1,b:2} merged with {b:3,c:4} becomes {a:1,b:3,c:4}. Both arguments must
        // be non-null.
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            //会覆盖
            baseObj.put(name, jsonObj.get(name));
        }
        return baseObj;
    }


    /**
     * 去除jsonArray中的指定对象
     *
     * @param jsonArray
     * @param obj
     * @return
     */
    public static Integer removeJsonArrayItem(BwmJsonArray jsonArray, Object obj) {
        // Removes only the first element whose equals matches obj and returns its index, or -1
        // when nothing matches: [x, y, x] with x returns 0 and leaves [y, x].
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.get(i).equals(obj)) {
                jsonArray.remove(i);
                return i;
            }
        }
        return -1;
    }


    /**
     * Object to String
     *
     * @param obj
     * @return
     */
    public static String toJsonString(Object obj) {
        if (Objects.isNull(obj)) {
            return "";
        }
        try {
            return IGNORE_ANNOTATIONS_OBJECT_MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            return doToStringException(obj, e);
        }
    }

    /**
     * Property names and ignores follow the class's annotations, and null fields are still left
     * out.
     */
    public static String toAnnotationJsonString(Object obj) {
        if (Objects.isNull(obj)) {
            return "";
        }
        try {
            return ANNOTATIONS_OBJECT_MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            return doToStringException(obj, e);
        }
    }

    /**
     * json 转 Map
     *
     * @param jsonString
     * @return
     */
    public static Map<String, Object> parseMap(String jsonString) {
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                // Binds to a raw Map, so nested objects become maps and arrays become lists; empty
                // input or a failure returns the immutable Collections.emptyMap().
                return IGNORE_ANNOTATIONS_OBJECT_MAPPER.readValue(jsonString, Map.class);
            } catch (Exception e) {
                log.error(doToMapException(e));
            }
        }
        return Collections.emptyMap();
    }

    /**
     * 将 obj 转换乘 Map
     *
     * @param obj
     * @return
     */
    public static Map<String, Object> parseMap(Object obj) {
        // There is no catch here, so conversion failures surface as Jackson's
        // IllegalArgumentException; the NON_NULL rule applies, so null-valued properties are
        // missing from the map.
        return IGNORE_ANNOTATIONS_OBJECT_MAPPER.convertValue(obj, Map.class);
    }


    /**
     * 将 obj 转换成 Map
     *
     * @param obj
     * @return
     */
    public static Map<String, Object> parseMapWithAnnotation(Object obj) {
        return ANNOTATIONS_OBJECT_MAPPER.convertValue(obj, Map.class);
    }

    public static boolean validJsonString(String jsonString){
        try {
            // Any JSON value passes, including scalars such as 42, not just objects; isJsonString,
            // by contrast, requires an object parse.
            IGNORE_ANNOTATIONS_OBJECT_MAPPER.readTree(jsonString);
            return true;
        } catch (IOException exception){
            return false;
        }
    }


    private static String doToMapException(Exception e) {
        return "[String stringToStringObjectMap() cause Jackson Serialization Failed] " + e.getMessage();
    }

    private static String doToListException(Exception e) {
        return "[String jsonString2List() cause Jackson Serialization Failed] " + e.getMessage();
    }

    private static String doToObjectException(Exception e) {
        return "[String getObject() cause Jackson Serialization Failed] " + e.getMessage();
    }

    /**
     * Calls obj.getClass(), so it needs a non-null obj; each caller has already returned early for
     * null.
     */
    private static String doToStringException(Object obj, Exception e) {
        return "[Object toString() cause Jackson Serialization Failed] [" + obj.getClass().getName() + "] " + e.getMessage();
    }

    @SneakyThrows
    public static <T> T readValueFromJson(String value, TypeReference<T> typeReference) {
        // A Spring-managed ObjectMapper is preferred so the application's Jackson configuration
        // applies; if the lookup gives null, the bare DEFAULT_OBJECT_MAPPER is used.
        ObjectMapper objectMapper = ApplicationContextUtil.getBean(ObjectMapper.class);
        if (Objects.isNull(objectMapper)) {
            objectMapper = DEFAULT_OBJECT_MAPPER;
        }
        // Unlike the other readers, nothing is caught: @SneakyThrows lets the checked IOException
        // from readValue reach the caller without being declared.
        return objectMapper.readValue(value, typeReference);
    }

    /**
     * 对象深度拷贝
     *
     * @param sourceObj
     * @param target
     * @param <T>
     * @return
     */
    public static <T, K> T deepCopy(K sourceObj, Class<T> target) {
        if (Objects.isNull(sourceObj)) {
            return null;
        }
        // Copies by writing to JSON and reading it back, so the target can be another class whose
        // fields match by name, and null fields keep the target's defaults. If writing fails, the
        // returned error message is not valid JSON, so parsing fails and the copy is null.
        String jsonString = getJsonStringIgnoreAnnotations(sourceObj);
        return getObjectIgnoreAnnotations(jsonString, target);

    }

    /**
     * 判断String是否为JSON
     *
     * @param str
     * @return
     */
    public static Boolean isJsonString(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        try {
            // Uses fastjson2 rather than Jackson and parses the text as an object; blank input
            // returns false first, and any exception from the parse gives false.
            com.alibaba.fastjson2.JSONObject.parseObject(str);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
}
