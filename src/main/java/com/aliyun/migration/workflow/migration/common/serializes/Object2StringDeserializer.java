/*
 * Jackson String deserializer that also accepts nested JSON: an object or array value is read in
 * full and written back out as its JSON text, so {"a":1} becomes the string {"a":1} instead of
 * failing. Scalar values go through the standard String handling, and @SneakyThrows lets parser
 * IOExceptions escape without a throws clause.
 */
package com.aliyun.migration.workflow.migration.common.serializes;

import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class Object2StringDeserializer extends StringDeserializer {

    @Override
    @SneakyThrows
    public String deserialize(JsonParser jsonParser, DeserializationContext ctxt) {
        if (jsonParser.isExpectedStartObjectToken()) {
            return BwmJsonUtil.toJsonString(jsonParser.readValueAs(Map.class));
        }

        if (jsonParser.isExpectedStartArrayToken()) {
            return BwmJsonUtil.toJsonString(jsonParser.readValueAs(List.class));
        }

        return super.deserialize(jsonParser, ctxt);
    }
}
