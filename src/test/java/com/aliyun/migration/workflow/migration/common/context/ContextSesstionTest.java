/*
 * Checks that tenant id and language are held per thread, travel into a TTL-wrapped executor, and
 * are removed by clear, after which checkHead throws BizException.
 */
package com.aliyun.migration.workflow.migration.common.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.cola.exception.BizException;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class ContextSesstionTest {

    @Test
    void keepsTenantAndLanguagePerThreadAndIntoWrappedPools() throws Exception {
        // Wrapping the pool makes each submitted task capture the submitting thread's values.
        ExecutorService pool = TtlExecutors.getTtlExecutorService(Executors.newSingleThreadExecutor());
        try {
            // Runs a task before any value is set, so the worker thread already exists; the later
            // read then shows the values travel with each task rather than being inherited when
            // the thread is created.
            pool.submit(() -> { }).get();
            ContextSesstion.setTenantId(7L);
            ContextSesstion.setLang("en");
            ContextSesstion.checkHead();
            assertEquals(List.of(7L, "en"),
                pool.submit(() -> List.of(ContextSesstion.getTenantId(), ContextSesstion.getLang())).get());
            ContextSesstion.clear();
            assertNull(ContextSesstion.getTenantId());
            assertNull(ContextSesstion.getLang());
            assertThrows(BizException.class, ContextSesstion::checkHead);
        } finally {
            // Clearing in finally keeps the values from leaking into other tests that run on this
            // thread.
            ContextSesstion.clear();
            pool.shutdown();
        }
    }
}
