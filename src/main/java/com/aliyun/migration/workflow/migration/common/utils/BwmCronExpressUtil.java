package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.CycleType;

import java.text.ParseException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;

/**
 * Cron helpers for triggers. The target service takes six fields (second, minute, hour, day of month, month, day of
 * week) in the Quartz syntax, with fixed times written in two digits, for example "00 30 02 * * ?".
 */
public class BwmCronExpressUtil {

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private static final Pattern SEVERAL_TIMES = Pattern.compile("[*/,\\-]");

    /**
     * A Quartz cron (six fields, or seven with a year) in the target service's form: the year is dropped and a fixed
     * second, minute or hour gets two digits, so "0 30 2 * * ? 2024" gives "00 30 02 * * ?". A blank or invalid cron
     * throws ParseException.
     */
    public static String quartzCronExpressionToDwCronExpress(String quartzCron) throws ParseException {
        if (StringUtils.isBlank(quartzCron)) {
            throw new ParseException("empty cron expression", 0);
        }
        String cron = quartzCron.trim();
        CronExpression.validateExpression(cron);
        String[] fields = Arrays.copyOf(cron.split("\\s+"), 6);
        for (int i = 0; i < 3; i++) {
            if (NUMBER.matcher(fields[i]).matches()) {
                fields[i] = StringUtils.leftPad(String.valueOf(Integer.parseInt(fields[i])), 2, '0');
            }
        }
        return String.join(" ", fields);
    }

    /**
     * The code of the cron's cycle type: NOT_DAY when its second, minute or hour field runs several times (a wildcard,
     * step, list or range), otherwise DAY. Text with fewer than three fields counts as DAY.
     */
    public static Integer parseCronToCycleType(String cron) {
        String[] fields = StringUtils.defaultString(cron).trim().split("\\s+");
        if (fields.length >= 3) {
            for (int i = 0; i < 3; i++) {
                if (SEVERAL_TIMES.matcher(fields[i]).find()) {
                    return CycleType.NOT_DAY.getCode();
                }
            }
        }
        return CycleType.DAY.getCode();
    }
}
