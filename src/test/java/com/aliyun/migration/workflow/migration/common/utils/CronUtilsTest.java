/*
 * Covers CronUtils validation, next-run listing, field formatting and date-to-cron conversion,
 * then the error codes that validation raises. Each kind of bad input is told apart by the status
 * code on the thrown TeleportException, not by the exception type.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.teleport.common.constants.TeleportMetaStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class CronUtilsTest {

    @Test
    void validatesListsAndFormatsCron() {
        CronUtils.validateCron("0 0 2 * * ?");
        List<String> next = CronUtils.getNextExecutionList("0 0 2 * * ?", 3);
        assertEquals(3, next.size());
        // Run times come back as strings ending in HH:mm:ss. The compareTo check relies on string
        // order following time order for this format.
        assertTrue(next.get(0).endsWith("02:00:00") && next.get(0).compareTo(next.get(1)) < 0);
        // Single-digit second, minute and hour fields are zero-padded, so "0 5 3" becomes "00 05
        // 03". Fields with "/" or "," are left as they are (next line), and "L" in the
        // day-of-month field survives.
        assertEquals("00 05 03 * * ?", CronUtils.formatCronExpression("0 5 3 * * ?"));
        assertEquals("0/5 15 1,5 * * ?", CronUtils.formatCronExpression("0/5 15 1,5 * * ?"));
        assertEquals("00 00 12 L * ?", CronUtils.formatCronExpression("0 0 12 L * ?"));
        // A date one hour ahead becomes a one-off expression, so asking for three runs yields only
        // one.
        String once = CronUtils.dateToCron(new Date(System.currentTimeMillis() + 3_600_000L));
        assertEquals(1, CronUtils.getNextExecutionList(once, 3).size());
    }

    @Test
    void rejectsBadOrTooFrequentCron() {
        assertEquals(TeleportMetaStatusCode.CRON_EXPRESSION_ERROR,
            assertThrows(TeleportException.class, () -> CronUtils.validateCron("0 0 25 * * ?")).getStatusCode());
        assertEquals(TeleportMetaStatusCode.CRON_EXPRESSION_ERROR,
            assertThrows(TeleportException.class, () -> CronUtils.validateCron(" ")).getStatusCode());
        assertEquals(TeleportMetaStatusCode.CRON_FREQUENCY_ERROR,
            assertThrows(TeleportException.class, () -> CronUtils.validateCron("0/30 * * * * ?")).getStatusCode());
        assertEquals(TeleportMetaStatusCode.META_PARAM_ERROR,
            assertThrows(TeleportException.class, () -> CronUtils.validateCron("0 0 0 1 1 ? 2020")).getStatusCode());
        CronUtils.validateCron("0 * * * * ?");
    }
}
