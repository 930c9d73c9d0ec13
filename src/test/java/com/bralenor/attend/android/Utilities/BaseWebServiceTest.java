/*
 * Tests the HTTP helpers against a local JDK HttpServer. The server logs each request as one line,
 * "method URI token body", and always replies 200 with a fixed JSON body. Each Answer handler
 * keeps the result of its request, and await pumps the main looper, since the client delivers
 * callbacks there. The tests check the server status path, the x-access-token header, and the
 * deviceType parameter added to every POST.
 */
package com.bralenor.attend.android.Utilities;

import static com.bralenor.attend.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseWebServiceTest {
    private HttpServer server;
    private String base;
    /** Each request the server saw: method, path and query, token header, body */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port. base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A request with no body gives an empty string, so its line ends in a space.
            body.transferTo(bytes);
            // The server thread adds entries while the test thread reads them.
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("x-access-token") + " " + bytes);
            }
            byte[] answer = "{\"status\":\"up\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A handler that keeps the answer; the client answers on the main looper. */
    private static class Answer extends AsyncHttpResponseHandler {
        String body;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            body = statusCode + " " + new String(responseBody);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            body = "failed " + statusCode;
        }

        String await() throws InterruptedException {
            // Polls for up to 100 × 50 ms = 5 s, then returns null if no answer came.
            for (int i = 0; i < 100 && body == null; i++) {
                Thread.sleep(50);
                idle();
            }
            return body;
        }
    }

    @Test
    public void serverCheckAsksForStatus() throws Exception {
        Answer answer = new Answer();
        CheckURL.checkUrl(base, answer);
        assertEquals("200 {\"status\":\"up\"}", answer.await());
        // With no token, the header value is logged as "null". A GET has no body.
        assertEquals("GET /api/v1/server/status null ", requests.get(0));

        // An empty base makes checkUrl return null.
        assertNull(CheckURL.checkUrl("", new Answer()));
    }

    @Test
    public void requestsCarryDeviceTypeAndTokenOnlyWhenGiven() throws Exception {
        RequestParams params = new RequestParams();
        params.add("code", "A7");
        Answer post = new Answer();
        BaseWebService.HttpPostRequest("tok123", base + "/api/v1/attendance", params, post);
        post.await();
        Answer postWithoutToken = new Answer();
        BaseWebService.HttpPostRequest(null, base + "/api/v1/attendance", null, postWithoutToken);
        postWithoutToken.await();
        Answer get = new Answer();
        BaseWebService.HttpGetRequest("tok123", base + "/api/v1/profile", null, get);
        get.await();

        // deviceType=0 is added after the given parameters, and the token goes in the
        // x-access-token header.
        assertEquals("POST /api/v1/attendance tok123 code=A7&deviceType=0", requests.get(0));
        // With null params the body still carries deviceType=0. A null token sends no header.
        assertEquals("POST /api/v1/attendance null deviceType=0", requests.get(1));
        assertEquals("GET /api/v1/profile tok123 ", requests.get(2));
    }
}
