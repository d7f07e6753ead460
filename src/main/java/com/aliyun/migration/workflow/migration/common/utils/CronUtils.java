/*
 * Parses, formats and evaluates Quartz-style cron schedules. nextCronDate, nextNextCronDate and
 * lastCronDate use cron-utils with a Quartz definition in the Asia/Shanghai zone and turn every
 * failure into null. isValid, getNextExecution and the list helper use Quartz CronExpression in
 * the JVM default zone and throw on bad input. validateCron combines Quartz validity with a check
 * that two successive runs are at least a minute apart, and formatCronExpression zero-pads
 * single-digit fields.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.constants.TeleportMetaStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理调度表达式工具类
 *
 */
public class CronUtils {

    private static final Logger log = LoggerFactory.getLogger(CronUtils.class);

    /**
     * Throwing keeps this static-only class from being created, even through reflection.
     */
    private CronUtils() {
        throw new IllegalStateException("not supported");
    }

    /**
     * Interprets the instant in the JVM default zone; null passes through as null.
     */
    public static ZonedDateTime toZonedDateTime(final Date utilDate) {
        if (utilDate == null) {
            return null;
        } else {
            final ZoneId systemDefault = ZoneId.systemDefault();
            return ZonedDateTime.ofInstant(utilDate.toInstant(),
                systemDefault);
        }
    }

    /**
     * 将Date类型的日期转换为Cron表达式
     *
     * @param date 输入的日期
     * @return Cron表达式字符串
     */
    public static String dateToCron(Date date) {
        // 使用SimpleDateFormat将Date对象格式化为所需的字符串格式
        SimpleDateFormat sdf = new SimpleDateFormat("ss mm HH dd MM ? yyyy");
        // 返回格式化后的字符串作为Cron表达式
        return sdf.format(date);
    }

    /**
     * 基于cron表达式计算下次调度时间
     * @param cronExpr
     * @param startTime
     * @return
     */
    public static Date nextCronDate(String cronExpr, Date startTime) {
        try {
            // A parse error, a null startTime or a missing next run ends in the catch or the empty
            // check and returns null, never an exception.
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            Cron cron = parser.parse(cronExpr);
            ExecutionTime executionTime = ExecutionTime.forCron(cron);
            // The start instant is read in Asia/Shanghai, so a field such as hour 8 means 08:00 in
            // that zone whatever the server's zone is.
            ZonedDateTime nextBegin = ZonedDateTime.ofInstant(startTime.toInstant(), ZoneId.of("Asia/Shanghai"));
            Optional<ZonedDateTime> next = executionTime.nextExecution(nextBegin);
            if (!next.isPresent()) {
                return null;
            }
            return Date.from(next.get().toInstant());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 基于cron表达式计算下下次调度时间
     * @param cronExpr
     * @param startTime
     * @return
     */
    public static Date nextNextCronDate(String cronExpr, Date startTime) {
        try {
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            Cron cron = parser.parse(cronExpr);
            ExecutionTime executionTime = ExecutionTime.forCron(cron);
            ZonedDateTime nextBegin = ZonedDateTime.ofInstant(startTime.toInstant(), ZoneId.of("Asia/Shanghai"));
            Optional<ZonedDateTime> next = executionTime.nextExecution(nextBegin);
            if (!next.isPresent()) {
                return null;
            }
            ZonedDateTime nextTime = next.get();
            // Searches again from the first run to get the one after it; e.g. for "0 0 * * * ?"
            // and a start of 10:30, the first run is 11:00 and this gives 12:00.
            Optional<ZonedDateTime> nextDate = executionTime.nextExecution(nextTime);
            if (!nextDate.isPresent()) {
                return null;
            }
            return Date.from(nextDate.get().toInstant());

        } catch (Exception e) {
            return null;
        }
    }

    public static Date lastCronDate(String cronExpr, Date startTime) {
        try {
            // Adding one millisecond lets a start time that is itself a fire time come back as the
            // last run, since lastExecution looks only before the given instant.
            Date addTime = new Date(startTime.getTime() + 1l);
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            Cron cron = parser.parse(cronExpr);
            ExecutionTime executionTime = ExecutionTime.forCron(cron);
            ZonedDateTime lastBegin = ZonedDateTime.ofInstant(addTime.toInstant(), ZoneId.of("Asia/Shanghai"));
            Optional<ZonedDateTime> next = executionTime.lastExecution(lastBegin);
            if (!next.isPresent()) {
                return null;
            }
            return Date.from(next.get().toInstant());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 对cron表达式进行格式化，遵循每一位cron段必须是两位的代码规约，按需补零
     * @param cronExpression
     * @return
     */
    public static String formatCronExpression(String cronExpression) {
        if (cronExpression == null || cronExpression.isEmpty()) {
            throw new IllegalArgumentException("Cron expression cannot be null or empty");
        }

        // Splits on single spaces, so a double space makes an empty field that counts toward the
        // six or seven required and is left unchanged.
        String[] parts = cronExpression.split(" ");
        if (parts.length != 6 && parts.length != 7) {
            throw new IllegalArgumentException("Invalid cron expression format");
        }

        for (int i = 0; i < parts.length; i++) {
            // Only the bare wildcards are skipped; e.g. "0 5 1 * * ?" becomes "00 05 01 * * ?".
            if (!parts[i].equals("*")&& !parts[i].equals("?")) { // 跳过通配符
                parts[i] = padWithZero(parts[i]);
            }
        }

        return String.join(" ", parts);
    }

    /**
     * 如果字符串长度不足两位，使用零填充
     *
     * @param value 输入值
     * @return 格式化后的字符串
     */
    private static String padWithZero(String value) {
        // 值长度小于2、为数字且不包含特殊字符（逗号、斜杠、横杠）时补零
        if (value.length() < 2 && StringUtils.isNumeric(value) && !value.contains(",") && !value.contains("/") && !value.contains("-")) {
            // Only one-digit fields are padded, so "15", "1,5", "0/5" and "L" pass unchanged.
            return String.format("%02d", Integer.parseInt(value));
        }
        // 其余情况原样返回
        return value;
    }
    /**
     * 校验调度表达式合法，且相邻两次调度间隔不少于一分钟
     * @param cron
     */
    public static void validateCron(String cron) {
        // A blank string or one Quartz rejects fails with CRON_EXPRESSION_ERROR before any run is
        // computed.
        if (!StringUtils.isNotBlank(cron)|| !CronUtils.isValid(cron)) {
            throw new TeleportException(TeleportMetaStatusCode.CRON_EXPRESSION_ERROR);
        }

        Date firstTrigger = CronUtils.getNextExecution(cron);
        // The second run is searched from the first; if no first run exists the search starts from
        // now instead, but the null check below still rejects the expression.
        Date secondTrigger = CronUtils.getNextExecution(firstTrigger, cron);
        if (firstTrigger == null || secondTrigger == null) {
            throw new TeleportException(TeleportMetaStatusCode.META_PARAM_ERROR, "当前调度配置低于最低调度次数要求（2次），请重新配置");
        }
        // E.g. "0/30 * * * * ?" gives runs 30000 ms apart, below 60000, so it fails with
        // CRON_FREQUENCY_ERROR; an every-minute schedule gives exactly 60000 and passes.
        long delta = secondTrigger.getTime() - firstTrigger.getTime();
        long freq = 60 * 1000L; // 一分钟的毫秒数
        if (delta < freq) {
            throw new TeleportException(TeleportMetaStatusCode.CRON_FREQUENCY_ERROR);
        }
    }

    public static boolean isValid(String cronExpression) {
        return CronExpression.isValidExpression(cronExpression);
    }

    /**
     * Gives null for a valid expression and Quartz's parse message otherwise, so callers can show
     * why isValid returned false.
     */
    public static String getInvalidMessage(String cronExpression) {
        try {
            new CronExpression(cronExpression);

            return null;
        } catch (ParseException pe) {
            return pe.getMessage();
        }
    }

    public static Date getNextExecution(String cronExpression) {
        try {
            // A blank expression gives null instead of an exception; a malformed one is rethrown
            // as IllegalArgumentException carrying the parse message.
            if ( !org.springframework.util.StringUtils.hasText(cronExpression)) {
                return null;
            }
            CronExpression cron = new CronExpression(cronExpression);
            // Quartz returns null when the schedule has no run after now, such as one fixed to a
            // past year.
            return cron.getNextValidTimeAfter(new Date(System.currentTimeMillis()));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public static String getFormattedNextExecution(String cronExpression) {
        try {
            Date next = CronUtils.getNextExecution(cronExpression);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A null next run, from a blank expression or an expired schedule, makes format throw,
            // so those cases and parse errors all give the fixed message.
            return sdf.format(next);
        } catch (Exception e) {
            return "调度到期，请检查Cron表达式";
        }
    }

    public static Date getNextExecution(Date date, String cronExpression) {
        // With no start date the search begins at now, matching the one-argument overload.
        if (date == null) {
            return CronUtils.getNextExecution(cronExpression);
        }
        try {
            CronExpression cron = new CronExpression(cronExpression);
            return cron.getNextValidTimeAfter(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Each run is computed after the previous one, so the list is in increasing order. count must
     * not be negative, because it sizes the ArrayList. A schedule with fewer runs left gives only
     * those.
     */
    public static List<String> getNextExecutionList(String cronExpression,int count){
        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            List<String> dateList = new ArrayList<>(count);
            CronExpression cron = new CronExpression(cronExpression);
            Date date = new Date(System.currentTimeMillis());
            for(int i=0;i<count;i++){
                date = cron.getNextValidTimeAfter(date);
                if (date == null) {
                    break;
                }
                dateList.add(simpleDateFormat.format(date));
            }
            return dateList;
        } catch (ParseException e) {
            // Parse errors surface as an unchecked RuntimeException wrapping the ParseException,
            // unlike the IllegalArgumentException of getNextExecution.
            throw new RuntimeException(e);
        }
    }
}
