/*
 * Holds a method with the Jackson serializer signature, but the class extends no Jackson type and
 * the method emits nothing to the generator.
 */
package com.aliyun.migration.workflow.migration.common.serializes;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.ZoneId;

public class CustomZoneIdSerializer{

    // writes nothing
    public void serialize(ZoneId value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
    }

}
