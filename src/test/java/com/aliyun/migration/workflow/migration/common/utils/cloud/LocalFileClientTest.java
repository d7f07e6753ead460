/*
 * Tests the local file client, which accepts every storage call without touching disk and returns
 * null from each lookup. It also tests progress reporting: uploadProgress blocks while another
 * thread reads the stream and reports percentages only to the listener set last. It returns at 100
 * percent, or earlier when its thread is interrupted.
 */
package com.aliyun.migration.workflow.migration.common.utils.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileClientTest {

    @Test
    void localClientAcceptsEveryCallAndDoesNothing(@TempDir Path dir) throws Exception {
        LocalFileClient client = new LocalFileClient();
        // The path lies in the temp folder so the final listing can prove that no call created a
        // file there.
        String local = dir.resolve("object.txt").toString();
        client.healthCheck();
        client.statObject("bucket", "key");
        client.uploadFile("bucket", "key", local);
        client.downloadFile("bucket", "key", local);
        client.uploadFile("bucket", "key", new ByteArrayInputStream(new byte[1]), "text/plain");
        client.uploadFileWithException("bucket", "key", new ByteArrayInputStream(new byte[1]), "text/plain");
        client.createFile("bucket", "key", "content");
        client.uploadAndMergeFolder("bucket", "key", dir.toString());
        client.deleteFile("bucket", List.of("key"));
        // Null keys and a loopback callback are accepted, because the local client does nothing
        // with them.
        client.getSignature(null, null, "bucket", "http://127.0.0.1/callback", "key", 10L);
        client.getSignature(null, null, "bucket", "http://127.0.0.1/callback", "key", 10L, 60L);
        client.verifySignature(null, null);
        client.release();
        // Lookups return null rather than throwing.
        assertNull(client.downloadFile("bucket", "key"));
        assertNull(client.getFileUrl("bucket", "key"));
        assertNull(client.getTempFileUrl("bucket", "key", 60L));
        assertNull(client.getSTSCredentials("bucket", "key", "read", 60L));
        // The directory stream is opened in try-with-resources so it is closed after counting.
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void progressGoesToTheLastListenerSet() throws Exception {
        // Thread-safe lists are used because the listener may run on a different thread from the
        // one that asserts.
        List<Integer> replaced = new CopyOnWriteArrayList<>();
        List<Integer> last = new CopyOnWriteArrayList<>();
        // The reader thread waits on this latch until the first report, so a 0 percent report
        // comes before any bytes are read.
        CountDownLatch started = new CountDownLatch(1);
        LocalFileClient client = new LocalFileClient();
        client.setProgressListener(listener(replaced, started));
        // The second call replaces the first listener, so the first list must stay empty.
        client.setProgressListener(listener(last, started));
        // The 400 bytes are read in four 100-byte chunks with a 5 ms pause after each, which gives
        // the client time to report between reads.
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[400]);
        Thread upload = new Thread(() -> {
            try {
                // The wait is bounded at 2 seconds, so the reader still runs if no report ever
                // arrives.
                started.await(2, TimeUnit.SECONDS);
                while (stream.read(new byte[100], 0, 100) > 0) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        upload.start();
        // Blocks on the test thread while the other thread reads, and returns once 100 has been
        // reported.
        client.uploadProgress("bucket", "key", stream);
        // The join has a timeout so a stuck reader cannot hang the test.
        upload.join(2000);
        assertTrue(replaced.isEmpty());
        assertEquals(0, last.get(0));
        assertEquals(100, last.get(last.size() - 1));
    }

    @Test
    void progressWaitEndsWhenInterrupted() throws Exception {
        List<Integer> progress = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        LocalFileClient client = new LocalFileClient();
        client.setProgressListener(listener(progress, started));
        // Nothing reads this stream, so progress can never reach 100 and only the interrupt can
        // end the call.
        Thread watcher = new Thread(() -> client.uploadProgress("bucket", "key", new ByteArrayInputStream(new byte[400])));
        // Daemon, so that if the interrupt fails to stop it the thread does not keep the JVM
        // alive.
        watcher.setDaemon(true);
        watcher.start();
        // Waiting for the first report makes sure uploadProgress is running before the thread is
        // interrupted.
        assertTrue(started.await(2, TimeUnit.SECONDS));
        watcher.interrupt();
        watcher.join(2000);
        // The thread has ended without ever reporting 100, so it stopped because of the interrupt
        // and not because the upload completed.
        assertFalse(watcher.isAlive());
        assertFalse(progress.contains(100));
    }

    /**
     * Records each percent and opens the latch on the first call; later countDown calls have no
     * effect once the count is zero.
     */
    private static ProgressListener listener(List<Integer> progress, CountDownLatch started) {
        return new ProgressListener() {
            @Override
            public void uploadProgress(String bucketName, String objectName, Integer percent) {
                progress.add(percent);
                started.countDown();
            }

            @Override
            public long getIntervalTimeMs() {
                // A 1 ms interval keeps the reports frequent and the tests short.
                return 1;
            }
        };
    }
}
