package net.pelmevia.wcomm.remoteaccess.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Asks the permissions API which gateways a remote access token opens.
 */
public class RemoteAccessAuthController {

    /**
     * @return the API's JSON answer: the token's user in experienceUser and its gateways'
     * deviceId, or an error
     */
    public static Future<JSONObject> userPermissions(String apiUrl, String token) throws IOException, URISyntaxException {
        // A malformed apiUrl throws here. Network errors and non-JSON bodies show up only when the
        // future is read.
        HttpRequest request = HttpRequest.newBuilder(new URI(apiUrl)).header("Authorization", "Bearer " + token).GET().build();
        // The body is parsed whatever the HTTP status, so an error response reaches the caller as
        // JSON.
        return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> new JSONObject(response.body()));
    }
}
