/*
 * Adds to Jackson's LocalDateTimeDeserializer a direct parse for space-separated date-times and
 * hands every other token to the parent.
 */
package com.aliyun.migration.workflow.migration.common.serializes;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Reads a LocalDateTime written by {@link CustomLocalDateTimeSerializer} as {@code yyyy-MM-dd HH:mm:ss}, and also the
 * ISO text and array forms of the standard deserializer.
 */
public class CustomLocalDateTimeDeserializer extends LocalDateTimeDeserializer {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public CustomLocalDateTimeDeserializer() {
        // The parent is set to ISO_LOCAL_DATE_TIME, so text with a T between date and time still
        // parses through super.
        super(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    @Override
    public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // A length of 19 after trimming and a space at index 10 pick out text shaped like
        // yyyy-MM-dd HH:mm:ss. Any other string, number or array token goes to the parent, and a
        // matching but invalid text throws DateTimeParseException.
        if (parser.hasToken(JsonToken.VALUE_STRING) && parser.getText().trim().length() == 19
                && parser.getText().trim().charAt(10) == ' ') {
            return LocalDateTime.parse(parser.getText().trim(), FORMATTER);
        }
        return super.deserialize(parser, context);
    }
}
