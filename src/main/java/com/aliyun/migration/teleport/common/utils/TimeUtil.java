package com.aliyun.migration.teleport.common.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Time formatting shared by the report and message classes.
 */
public class TimeUtil {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The time as "yyyy-MM-dd HH:mm:ss"; null for null.
     */
    public static String formatLocalDateTime(LocalDateTime time) {
        return time == null ? null : FORMATTER.format(time);
    }
}
