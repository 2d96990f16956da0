/*
 * Base of the loopback stand-ins for servers that can't be had here: the JDK's HTTP server on
 * 127.0.0.1 at a free port, handing each request to answer and sending back its text, or the
 * status of a Refused with its message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

abstract class StubServer implements AutoCloseable {
    private final HttpServer http;

    static final class Refused extends Exception {
        final int code;
        Refused(int code, String why) { super(why); this.code = code; }
    }

    StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address that a config points at this server. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Answers one request; what it returns is sent with status 200. */
    abstract String answer(HttpExchange ex, String body) throws Exception;

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            out = answer(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Refused r) {
            code = r.code;
            out = "{\"error\":\"" + r.getMessage() + "\"}";
        } catch (Exception e) {
            code = 400;
            out = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Refuses with 401 unless the request carries this bearer token. */
    static void requireBearer(HttpExchange ex, String token) throws Refused {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization")))
            throw new Refused(401, "bad token");
    }

    @Override public void close() { http.stop(0); }
}
