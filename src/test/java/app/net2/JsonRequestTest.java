/*
 * Checks that a session built with a JSON body is sent as a POST with a JSON content type. A local
 * HTTP server echoes the request's method, Content-Type and body back as one line, and the test
 * compares that echo with the expected text.
 */
package app.net2;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;

import app.client.ServiceClientFactory;
import app.response.ResponseParser;
import app.service.ServiceFactory;

public class JsonRequestTest {
    @Test
    public void jsonRequestIsPostedAndAnswered() throws Exception {
        // Binding port 0 on the loopback interface lets the system pick a free port, which the URL
        // then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // request body as one token.
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The echo is "method content-type body" with single spaces, so one string comparison
            // covers all three.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            ServiceFactory.setFactory(new ServiceClientFactory());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // The factory is set before newSession is called, since sessions are created through
            // it.
            ResponseParser response = ServiceFactory.newSession(url)
                    .setJsonBody(new JSONObject().put("k", "v")).build().getResponseParser();
            assertEquals(200, response.getCode());
            // For the body {"k":"v"} the echo must read exactly "POST application/json;
            // charset=UTF-8 {\"k\":\"v\"}", so the charset parameter and the compact JSON are both
            // part of the check.
            assertEquals("POST application/json; charset=UTF-8 {\"k\":\"v\"}", response.getBody());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
