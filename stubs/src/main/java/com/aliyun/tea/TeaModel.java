// Stand-in for the target service SDK runtime's model base: fills a model's fields from a response map.
package com.aliyun.tea;

import com.alibaba.fastjson2.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class TeaModel {

    /**
     * Sets each field of self, up to this class, from the map entry named by its NameInMap (else by
     * the field name). Absent keys leave the field as it is; values of another type are converted
     * through JSON.
     */
    public static <T extends TeaModel> T build(Map<String, ?> map, T self) throws Exception {
        for (Class<?> type = self.getClass(); type != TeaModel.class && type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                NameInMap name = field.getAnnotation(NameInMap.class);
                String key = name == null ? field.getName() : name.value();
                if (Modifier.isStatic(field.getModifiers()) || map == null || !map.containsKey(key)) {
                    continue;
                }
                Object value = map.get(key);
                field.setAccessible(true);
                field.set(self, value == null || field.getType().isInstance(value) ? value
                        : JSON.parseObject(JSON.toJSONString(value), field.getGenericType()));
            }
        }
        return self;
    }
}
