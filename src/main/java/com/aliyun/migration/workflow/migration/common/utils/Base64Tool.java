/*
 * Converts strings to and from Base64 over their UTF-8 bytes. On empty input or a charset failure,
 * each method logs an error and returns its input unchanged instead of throwing.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.cronutils.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64Tool {
    private static final Logger log = LoggerFactory.getLogger(Base64Tool.class);

    public static String encode(String data) {
        if (StringUtils.isEmpty(data)) {
            log.error("base64 encode , data is null ,{}", data);
            return data;
        }
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] textByte = null;

        try {
            textByte = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("base64 encode error,{}", data);
            return data;
        }
        //编码
        return encoder.encodeToString(textByte);
    }

    public static String decode(String data) {
        if (StringUtils.isEmpty(data)) {
            log.error("base64 dencode , data is null ,{}", data);
            return data;
        }
        Base64.Decoder decoder = Base64.getDecoder();
        try {
            // Only the charset exception is caught, so text that is not valid Base64 still throws
            // IllegalArgumentException from the decoder.
            return new String(decoder.decode(data), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("base64 dencode error ,{}", data);
        }
        return data;
    }
}
