/*
 * Drives JobUtil against a real Quartz scheduler that keeps jobs in memory (RAMJobStore) and runs
 * them on one worker thread. The test builds job details with cron and simple triggers, then
 * checks lookups, job-data replacement, trigger fallback and moving a fire time. The scheduler
 * starts only after the last job is added, so the earlier triggers are only inspected. A one-shot
 * job with matching data must then run within ten seconds, shown by a static latch.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

class JobUtilTest {

    /**
     * Static because Quartz makes a new MarkJob for each run. It is counted down only when the
     * merged job data has k = v.
     */
    static final CountDownLatch FIRED = new CountDownLatch(1);

    /**
     * Public, static and with a no-arg constructor, so Quartz can create it from the class name
     * given to buildJobDetail.
     */
    public static class MarkJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            if ("v".equals(context.getMergedJobDataMap().get("k"))) {
                FIRED.countDown();
            }
        }
    }

    @Test
    void schedulesFindsReschedulesAndResetsJobs() throws Exception {
        Properties properties = new Properties();
        // A distinct instance name keeps this scheduler apart from any other Quartz scheduler in
        // the JVM, since StdSchedulerFactory looks schedulers up by name.
        properties.setProperty("org.quartz.scheduler.instanceName", "jobUtilTest");
        properties.setProperty("org.quartz.threadPool.threadCount", "1");
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
        try {
            String jobClass = MarkJob.class.getName();
            scheduler.scheduleJob(JobUtil.buildJobDetail(jobClass, "cron", "g", Map.of("k", "v")),
                JobUtil.buildCronTrigger(5, "0 0 2 * * ?", "cron", "g"));
            assertTrue(JobUtil.isExists(scheduler, "cron", "g"));
            assertFalse(JobUtil.isExists(scheduler, "other", "g"));
            assertEquals("0 0 2 * * ?", JobUtil.queryCronTrigger(scheduler, "cron", "g").getCronExpression());
            // resetJobParams replaces k's value with "w" and returns the updated job detail.
            assertEquals("w", JobUtil.resetJobParams(scheduler, "cron", "g", Map.of("k", "w")).getJobDataMap().get("k"));

            scheduler.scheduleJob(JobUtil.buildJobDetail(jobClass, "every", "g", Map.of()),
                JobUtil.buildCronTrigger(5, null, "every", "g"));
            assertTrue(JobUtil.isExists(scheduler, "every", "g"));
            Date later = new Date(System.currentTimeMillis() + 3_600_000L);
            JobUtil.setNextFireTime(scheduler, JobUtil.triggerKey("every", "g"), later);
            SimpleTrigger every = (SimpleTrigger) scheduler.getTrigger(JobUtil.triggerKey("every", "g"));
            // Compared in whole seconds, so a difference below one second between the set and
            // stored times does not fail the check.
            assertEquals(later.getTime() / 1000, every.getNextFireTime().getTime() / 1000);
            assertEquals(300_000L, every.getRepeatInterval());
            // With neither an interval nor a cron expression, no trigger is built.
            assertNull(JobUtil.buildCronTrigger(null, null, "none", "g"));

            scheduler.scheduleJob(JobUtil.buildJobDetail(jobClass, "once", "g", Map.of("k", "v")),
                JobUtil.buildSimpleTrigger("once", "g"));
            scheduler.start();
            assertTrue(FIRED.await(10, TimeUnit.SECONDS));
        } finally {
            // In finally so the scheduler threads stop even if an assertion fails. true waits for
            // running jobs to finish.
            scheduler.shutdown(true);
        }
    }
}
