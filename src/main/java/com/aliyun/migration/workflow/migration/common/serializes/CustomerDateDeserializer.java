package com.aliyun.migration.workflow.migration.common.serializes;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.DateDeserializers;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a Date as epoch milliseconds, as {@code yyyy-MM-dd HH:mm:ss} text, or in the standard text forms.
 */
public class CustomerDateDeserializer extends DateDeserializers.DateDeserializer {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        if (parser.hasToken(JsonToken.VALUE_STRING)) {
            try {
                return new SimpleDateFormat(PATTERN).parse(parser.getText().trim());
            } catch (ParseException e) {
                // not in the pattern: the standard forms below
            }
        }
        return super.deserialize(parser, context);
    }
}
