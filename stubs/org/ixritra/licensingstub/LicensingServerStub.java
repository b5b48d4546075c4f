/*
 * Stand-in for the licensing server (licences, key attestation and their nonces), which is
 * outside this code: an HTTP server on 127.0.0.1 that answers each call the app makes and always
 * refuses. A nonce is refused with 403; an attestation or a licence is answered as not granted.
 */
package org.ixritra.licensingstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicensingServerStub {
    private final HttpServer mServer;

    public LicensingServerStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The base URL that the app's licensing_server_url and challenge_server_url settings take.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        boolean nonce = exchange.getRequestURI().getPath().endsWith("/nonce");
        byte[] body = (nonce ? "{\"error\":\"refused\"}" : "{\"success\":false,\"error\":\"refused\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(nonce ? 403 : 200, body.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
