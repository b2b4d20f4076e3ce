/*
 * Runs HttpRequest against a fresh loopback HttpServer for each test, on a free port and stopped
 * afterwards. The server has three fixed answers covering charset handling, an error status, and a
 * slow reply.
 */
package com.quatetec.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetec.epg.util.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import epgserver.EpgServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestTest {
    private HttpServer server;
    private String base;

    private void answer(String path, int code, String type, byte[] body, long delay) {
        server.createContext(path, exchange -> {
            try {
                // /slow waits 2000 ms, well past the 200 ms read timeout used below.
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            EpgServer.send(exchange, code, type, body);
        });
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The é is a single byte in ISO-8859-1, so "café" only comes back if the quoted charset in
        // Content-Type is honoured.
        answer("/latin", 200, "text/plain; charset=\"ISO-8859-1\"", "café".getBytes(StandardCharsets.ISO_8859_1), 0);
        // No charset is given, so UTF-8 must be used, and the body of a 404 must still be read
        // rather than thrown.
        answer("/missing", 404, "text/plain", "no café".getBytes(StandardCharsets.UTF_8), 0);
        answer("/slow", 200, "text/plain", new byte[1], 2000);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void bodyTakesTheCharsetFromContentTypeAndUtf8ByDefault() {
        assertEquals("café", HttpRequest.get(base + "/latin").body());
        assertEquals("no café", HttpRequest.get(base + "/missing").body());
    }

    @Test
    public void readTimeoutEndsASlowAnswer() {
        try {
            // The timeout must be set before body(). If body() returns, fail() ends the test.
            HttpRequest.get(base + "/slow").setReadTimeout(200).body();
            fail();
        } catch (HttpRequest.HttpException e) {
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        }
    }
}
