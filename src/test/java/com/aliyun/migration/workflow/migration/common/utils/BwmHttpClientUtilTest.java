/*
 * Runs BwmHttpClientUtil and AbstractHttpClient against a JDK HttpServer on a free loopback port,
 * so requests make real HTTP round trips. A single handler echoes what it received and counts hits
 * per path in a shared map, which the retry tests read after their calls. The server starts and
 * stops once for the whole class, and the stop step also deletes temp entries whose names start
 * with the TENANT prefix left by the download helpers.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.workflow.migration.common.bean.HttpClientRes;
import com.aliyun.migration.workflow.migration.common.bean.HttpMethodEnum;
import com.aliyun.migration.workflow.migration.common.utils.client.AbstractHttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;

/**
 * J35-J37 against a server on 127.0.0.1. The server answers "method|query|body|X-Token|admin-user-id";
 * /file answers fixed bytes, /missing... answers 404, /flaky answers 404 on its first hit only.
 */
class BwmHttpClientUtilTest {

    private static final String TENANT = "bwm-http-test-";
    /**
     * Counts per path are never reset. Any path whose count is asserted, such as /flaky or
     * /missing/temp, must be requested by only one test. The map is written on the server's
     * handler thread and read on the test thread.
     */
    private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context receives every path, including /file, /flaky and /missing/temp.
        server.createContext("/", BwmHttpClientUtilTest::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.stop(0);
        try (Stream<Path> temps = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            temps.filter(p -> p.getFileName().toString().startsWith(TENANT)).forEach(p -> {
                try {
                    // Download helpers can leave both single files and whole folders, and
                    // deleteRecursively removes either.
                    FileSystemUtils.deleteRecursively(p);
                } catch (IOException ignored) {
                    // left to the system's temp cleaning
                }
            });
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        // Counting before the status decision makes the first /flaky request see 1 and get 404;
        // every later request gets 200.
        int hit = HITS.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A missing query or header is concatenated as the text null. For example, a DELETE with
        // X-Token t1 and no body echoes DELETE|null||t1|null.
        String answer = path.equals("/file") ? "file bytes" : method + "|" + exchange.getRequestURI().getRawQuery()
                + "|" + body + "|" + exchange.getRequestHeaders().getFirst("X-Token")
                + "|" + exchange.getRequestHeaders().getFirst("admin-user-id");
        // /missing/temp starts with /missing, so it gets 404 on every hit.
        int status = path.startsWith("/missing") || (path.equals("/flaky") && hit == 1) ? 404 : 200;
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The method is echoed in a header too, so a HEAD request, which has no body, can still be
        // checked.
        exchange.getResponseHeaders().add("X-Method", method);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        // A length of -1 tells HttpServer no body follows. A HEAD response must not write bytes.
        exchange.sendResponseHeaders(status, "HEAD".equals(method) ? -1 : bytes.length);
        if (!"HEAD".equals(method)) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static String methodHeader(HttpClientRes res) {
        // Header names can come back in a different letter case, so the match ignores case.
        return res.getHeads().stream().filter(h -> h.getName().equalsIgnoreCase("X-Method"))
                .map(h -> h.getValue()).findFirst().orElse(null);
    }

    @Test
    void httpRequestReturnsStatusHeadersAndBody() {
        Map<String, String> headers = Map.of("X-Token", "t1");
        for (HttpMethodEnum method : List.of(HttpMethodEnum.POST, HttpMethodEnum.PUT, HttpMethodEnum.PATCH)) {
            HttpClientRes res = BwmHttpClientUtil.httpRequest(method, base + "/echo", "{\"a\":1}", headers);
            assertEquals(200, res.getStatusCode());
            assertEquals(method.name(), methodHeader(res));
            // The echo shows the method, no query, the body sent unchanged and X-Token t1. The
            // trailing null means httpRequest sent no admin-user-id header.
            assertEquals(method.name() + "|null|{\"a\":1}|t1|null", res.getResponseBody());
        }
        assertEquals("DELETE|null||t1|null",
                BwmHttpClientUtil.httpRequest(HttpMethodEnum.DELETE, base + "/echo", null, headers).getResponseBody());
        HttpClientRes head = BwmHttpClientUtil.httpRequest(HttpMethodEnum.HEAD, base + "/echo", null, headers);
        assertEquals(200, head.getStatusCode());
        assertEquals("HEAD", methodHeader(head));
        // A HEAD response has a null body rather than an empty string.
        assertNull(head.getResponseBody());
        // A 404 comes back as a status code, not as an exception.
        assertEquals(404, BwmHttpClientUtil.httpRequestWithJsonHeader(HttpMethodEnum.POST, base + "/missing", "{}")
                .getStatusCode());
    }

    @Test
    void getTurnsJsonBodyIntoQueryParameters() {
        HttpClientRes res = BwmHttpClientUtil.httpRequestWithJsonHeader(HttpMethodEnum.GET, base + "/echo?x=0",
                "{\"b\":\"x y\"}");
        // For GET, the JSON field is appended to the existing query x=0 with & and form-encoded,
        // so x y becomes x+y. The body still reaches the server as sent.
        assertEquals("GET|x=0&b=x+y|{\"b\":\"x y\"}|null|null", res.getResponseBody());
        // A JSON array has no field names to turn into parameters, so the call must throw.
        assertThrows(RuntimeException.class,
                () -> BwmHttpClientUtil.httpRequestWithJsonHeader(HttpMethodEnum.GET, base + "/echo", "[1]"));
    }

    @Test
    void execHttpRetriesOnceWithFewerHeaders() {
        // execHttp hands the lambda a header map. The first /flaky call gets 404 and throws, and
        // the second call succeeds. Its echo shows neither X-Token nor admin-user-id was sent on
        // the retry.
        String answer = new AbstractHttpClient().execHttp(header -> {
            HttpClientRes res = BwmHttpClientUtil.httpRequest(HttpMethodEnum.POST, base + "/flaky", null, header);
            if (!res.isOk()) {
                throw new IllegalStateException("status " + res.getStatusCode());
            }
            return res.getResponseBody();
        });
        // Two hits mean exactly one retry.
        assertEquals(2, HITS.get("/flaky").get());
        assertEquals("POST|null||null|null", answer);
    }

    @Test
    void downloadsFetchTheServerBytes(@TempDir Path dir) throws IOException {
        String url = base + "/file";
        File temp = BwmHttpClientUtil.downloadUrlToTempFile(url, TENANT, ".txt", 0);
        assertEquals("file bytes", Files.readString(temp.toPath()));
        File target = dir.resolve("target.txt").toFile();
        // downloadUrlToFile returns the same File it was given, after filling it.
        assertEquals(target, BwmHttpClientUtil.downloadUrlToFile(url, target, 0));
        assertEquals("file bytes", Files.readString(target.toPath()));
        assertEquals("file bytes", BwmHttpClientUtil.getUrlFileContent(url));
        File viaClient = dir.resolve("client.txt").toFile();
        BwmHttpClientUtil.downloadFile(url, Map.of("X-Token", "t1"), viaClient);
        assertEquals("file bytes", Files.readString(viaClient.toPath()));
        // Each map key becomes a file name inside the returned folder, holding the bytes fetched
        // from its URL.
        File folder = BwmHttpClientUtil.downloadUrlsToTempFolder(Map.of("a.txt", url), TENANT);
        assertEquals("file bytes", Files.readString(folder.toPath().resolve("a.txt")));
    }

    @Test
    void notFoundUrlIsTriedThreeTimesThenFails() {
        assertThrows(IOException.class,
                () -> BwmHttpClientUtil.downloadUrlToTempFile(base + "/missing/temp", TENANT, ".txt", 0));
        // Three hits show the download was tried three times before the IOException.
        assertEquals(3, HITS.get("/missing/temp").get());
    }

    @Test
    void folderDownloadRefusesNameLeavingTheFolder() {
        // A name that climbs out of the folder with .. is refused with an IOException whose
        // message quotes the name.
        IOException refused = assertThrows(IOException.class, () -> BwmHttpClientUtil.downloadUrlsToTempFolder(
                Map.of("../escape.txt", base + "/file"), TENANT));
        assertTrue(refused.getMessage().contains("../escape.txt"));
    }

    @Test
    void uploadSendsFileFieldWithHeaders(@TempDir Path dir) throws IOException {
        File file = Files.writeString(dir.resolve("a.txt"), "payload").toFile();
        // The echoed body is the whole multipart request, so it contains the part header with
        // field name file, the original file name, and the file text.
        String answer = BwmHttpClientUtil.uploadFile(base + "/upload", Map.of("X-Token", "t2"), file);
        assertTrue(answer.startsWith("POST|null|"));
        assertTrue(answer.contains("name=\"file\"; filename=\"a.txt\""));
        assertTrue(answer.contains("payload"));
        assertTrue(answer.endsWith("|t2|null"));
    }
}
