package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.CycleType;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BwmCronExpressUtilTest {

    @Test
    void quartzCronBecomesSixFieldsWithTwoDigitTimes() throws ParseException {
        assertEquals("00 30 02 * * ?", BwmCronExpressUtil.quartzCronExpressionToDwCronExpress(" 0 30 2 * * ? 2030"));
        assertEquals("00 0/15 08-18 ? * MON-FRI",
                BwmCronExpressUtil.quartzCronExpressionToDwCronExpress("0 0/15 08-18 ? * MON-FRI"));
        assertThrows(ParseException.class, () -> BwmCronExpressUtil.quartzCronExpressionToDwCronExpress("0 61 2 * * ?"));
        assertThrows(ParseException.class, () -> BwmCronExpressUtil.quartzCronExpressionToDwCronExpress(" "));
    }

    @Test
    void severalRunsADayAreNotDay() {
        assertEquals(CycleType.DAY, CycleType.getCycleTypeByCode(BwmCronExpressUtil.parseCronToCycleType("00 30 02 1 * ?")));
        assertEquals(CycleType.DAY, CycleType.getCycleTypeByCode(BwmCronExpressUtil.parseCronToCycleType("day")));
        for (String cron : new String[] {"00 */10 * * * ?", "00 00 01,13 * * ?", "00 00 08-18 * * ?", "* 00 02 * * ?"}) {
            assertEquals(CycleType.NOT_DAY, CycleType.getCycleTypeByCode(BwmCronExpressUtil.parseCronToCycleType(cron)));
        }
    }
}
