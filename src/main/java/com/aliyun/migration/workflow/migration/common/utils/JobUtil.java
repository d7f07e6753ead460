/*
 * Builds and looks up Quartz jobs and triggers by name, where a job and its trigger share one name
 * and group, so one pair identifies both. buildJobDetail and one of the trigger builders produce
 * what a caller schedules. isExists, queryCronTrigger and queryJobDetail later find those objects
 * by the pair. setNextFireTime and resetJobParams change an existing schedule or its data.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobUtil {


    private static final Logger log = LoggerFactory.getLogger(JobUtil.class);

    /**
     * 创建Job详情
     */
    public static JobDetail buildJobDetail(String clazz, String jobName, String groupName, Map<String, Object> params) throws ClassNotFoundException{
        // params become the job's JobDataMap.
        return jobBuilder(clazz, jobName, groupName).usingJobData(new JobDataMap(params)).build();
    }

    public static JobBuilder jobBuilder(String clazz, String jobName, String groupName) throws ClassNotFoundException {
        // The class is loaded by name and cast without a check. A missing class throws
        // ClassNotFoundException.
        Class<? extends Job> jobClass = (Class<? extends Job>) Class.forName(clazz);
        return JobBuilder.newJob(jobClass).withIdentity(jobName, groupName);
    }

    /**
     * 创建cron表达式触发器
     */
    public static Trigger buildCronTrigger(Integer interval, String cronExpr, String jobName, String groupName) {
        // A non-blank cron expression wins over the interval. For example, interval 10 with a
        // blank expression gives a trigger that fires every 10 minutes. If neither is given, the
        // result is null.
        if (StringUtils.isNotBlank(cronExpr)) {
            return buildCronTrigger(cronExpr, jobName, groupName);
        } else if (interval != null){
            return buildCronTrigger(interval, jobName, groupName);
        } else {
            return null;
        }
    }

    public static Trigger buildCronTrigger(String cronExpr, String jobName, String groupName) {

        // Missed fire times are skipped, and the trigger waits for its next scheduled time.
        CronScheduleBuilder scheduleBuilder = CronScheduleBuilder
                .cronSchedule(cronExpr)
                .withMisfireHandlingInstructionDoNothing();

        return TriggerBuilder
                .newTrigger()
                .withIdentity(jobName, groupName).withSchedule(scheduleBuilder)
                .build();
    }

    /**
     * Builds a simple trigger, not a cron trigger, that repeats every interval minutes forever
     * from the moment it is built.
     */
    public static Trigger buildCronTrigger(Integer interval, String jobName, String groupName) {

        return TriggerBuilder
                .newTrigger()
                .withIdentity(jobName, groupName).withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInMinutes(interval)
                        .repeatForever())
                .build();
    }

    public static Boolean isExists(Scheduler scheduler, String jobName, String groupName) throws SchedulerException {
        // Checks for the trigger, not the job, and relies on the trigger being keyed by the job's
        // name and group.
        return scheduler.getTrigger(triggerKey(jobName, groupName)) != null;
    }

    public static Trigger buildSimpleTrigger(String jobName, String groupName) {
        // Fires once, right away. With zero repeats, the interval is never used.
        return TriggerBuilder
                .newTrigger()
                .withIdentity(jobName, groupName).startAt(new Date())
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(0).withRepeatCount(0))
                .build();
    }

    public static void setNextFireTime(Scheduler scheduler, TriggerKey triggerKey, Date date) throws SchedulerException {
        // The trigger under this key must be a SimpleTriggerImpl, so a cron trigger fails the
        // cast.
        SimpleTriggerImpl trigger = (SimpleTriggerImpl) scheduler.getTrigger(triggerKey);
        // Rebuilds the trigger with the new start time and the same repeat count. The int cast
        // applies before the division, so a stored 600000 ms interval becomes 600 seconds, and any
        // sub-second part is dropped.
        SimpleTrigger newTrigger = TriggerBuilder.newTrigger()
                .withIdentity(trigger.getJobName(), trigger.getJobGroup()).startAt(date)
                .withSchedule(
                        SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInSeconds((int) trigger.getRepeatInterval() / 1000)
                                .withRepeatCount(trigger.getRepeatCount()))
                .build();
        // Replaces the trigger under the old key. The new trigger is keyed by the job's name and
        // group.
        scheduler.rescheduleJob(triggerKey, newTrigger);
    }


    /**
     * 查询启动任务触发器时间信息
     */
    public static CronTrigger queryCronTrigger(Scheduler scheduler, String jobName, String groupName) throws SchedulerException
    {
        TriggerKey triggerKey = triggerKey(jobName, groupName);
        return queryCronTrigger(scheduler, triggerKey);
    }

    /**
     * 查询启动任务触发器时间信息
     */
    public static CronTrigger queryCronTrigger(Scheduler scheduler, TriggerKey triggerKey) throws SchedulerException
    {
        // Expects a cron trigger under this key. The result is null when no trigger has this key.
        return (CronTrigger) scheduler.getTrigger(triggerKey);
    }

    public static TriggerKey triggerKey(String jobName, String groupName){
        return new TriggerKey(jobName, groupName);
    }

    public static JobDetail resetJobParams(Scheduler scheduler, String jobName, String groupName, Map<String, Object> params) throws SchedulerException {
        // The job must exist, because the returned detail is dereferenced. params overwrite keys
        // already in its data map.
        JobDetail jobDetail = queryJobDetail(scheduler, jobName, groupName);
        jobDetail.getJobDataMap().putAll(params);
        return jobDetail;
    }

    /**
     * 查询启动任务详细
     */
    public static JobDetail queryJobDetail(Scheduler scheduler, String jobName, String groupName) throws SchedulerException {
        JobKey jobKey = jobKey(jobName, groupName);
        return queryJobDetail(scheduler, jobKey);
    }

    /**
     * 查询启动任务详细
     */
    public static JobDetail queryJobDetail(Scheduler scheduler, JobKey jobKey) throws SchedulerException
    {
        return scheduler.getJobDetail(jobKey);
    }

    public static JobKey jobKey(String jobName, String groupName){
        return new JobKey(jobName, groupName);
    }

}
