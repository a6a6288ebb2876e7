package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote access permissions API, a sign-in service that is not rebuilt: on a
 * loopback port it answers the one token it was given ("Authorization: Bearer TOKEN") with its
 * user in experienceUser and gateways[].deviceId, and any other token with an error.
 *
 * <pre>java stub.PermissionsApi PORT TOKEN USER DEVICE_ID...</pre>
 */
public class PermissionsApi implements AutoCloseable {

    private final HttpServer server;

    public PermissionsApi(int port, String token, String user, List<String> deviceIds) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            JSONObject answer = new JSONObject();
            int status = 200;
            if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                JSONArray gateways = new JSONArray();
                deviceIds.forEach(id -> gateways.put(new JSONObject().put("deviceId", id)));
                answer.put("experienceUser", user).put("gateways", gateways);
            } else {
                status = 401;
                answer.put("error", "invalid token");
            }
            byte[] body = answer.toString().getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new PermissionsApi(Integer.parseInt(args[0]), args[1], args[2], List.of(args).subList(3, args.length));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
