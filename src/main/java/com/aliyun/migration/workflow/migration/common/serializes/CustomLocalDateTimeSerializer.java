/*
 * Jackson serializer that writes a LocalDateTime as a plain string in year-month-day
 * hour:minute:second form, dropping any fraction of a second, in place of the parent serializer's
 * output.
 */
package com.aliyun.migration.workflow.migration.common.serializes;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CustomLocalDateTimeSerializer extends LocalDateTimeSerializer {

    private String pattern = "yyyy-MM-dd HH:mm:ss";

    @Override
    public void serialize(LocalDateTime value, JsonGenerator g, SerializerProvider provider) throws IOException {
        g.writeString(parseDateTraverseFormat(value));
    }

    public String parseDateTraverseFormat(LocalDateTime localDateTime) {
        // A new formatter is built from the pattern on every call. HH gives a 24-hour clock, so 3
        // p.m. is written as 15.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(pattern);
        return localDateTime.format(fmt);
    }
}
