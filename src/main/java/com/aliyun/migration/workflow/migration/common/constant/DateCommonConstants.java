/*
 * Date constants: the Asia/Shanghai zone id, the number of seconds in one hour (3600) and a
 * yyyy-MM-dd pattern.
 */
package com.aliyun.migration.workflow.migration.common.constant;

/**
 * 日期时间常量
 **/
public class DateCommonConstants {

    public static final String ZONE_SHANGHAI = "Asia/Shanghai";

    public static final Long HOUR_SECOND = 60 * 60L;

    public static final String NORM_DATE_PATTERN = "yyyy-MM-dd";
}
