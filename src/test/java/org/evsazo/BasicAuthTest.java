/*
 * Starts the service with security on and one Basic user, then checks that a wrong or missing
 * password gives 401 on each path tried except OPTIONS, and that a request from a foreign origin
 * gets no CORS grant.
 */
package org.evsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** security=on: HTTP Basic authentication with basic_auth_user/basic_auth_pass in front of the API; OPTIONS left open. */
class BasicAuthTest {

    @BeforeAll
    static void start() throws Exception {
        TestService.start(Map.of("security", "on", "basic_auth_user", "agent", "basic_auth_pass", "s3cret"));
    }

    static int status(String method, String uri, String userPass) throws Exception {
        // The Authorize token is always sent, so only the Basic credentials change between the
        // calls.
        HttpURLConnection conn = TestService.open(method, uri, null, TestService.TOKEN);
        if (null != userPass) conn.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
        return conn.getResponseCode();
    }

    @Test
    void basicAuthenticationGuardsEveryPathButOptions() throws Exception {
        assertEquals(401, status("GET", "/api", null));
        assertEquals(401, status("GET", "/api/config", "agent:wrong"));
        assertEquals(200, status("GET", "/api", "agent:s3cret"));
        assertEquals(200, status("GET", "/api/config", "agent:s3cret"));
        // A preflight OPTIONS request with no credentials still gets 200.
        assertEquals(200, status("OPTIONS", "/api/sign", null));
    }

    @Test
    void pagesOfOtherSitesGetNoCrossOriginGrant() throws Exception {
        // The credentials are valid, so the 200 shows the request was served; the missing
        // Access-Control-Allow-Origin header means a browser would not let that page read the
        // response.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestService.port + "/api"))
                .header("Origin", "http://other.example").header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        "agent:s3cret".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        assertEquals(Optional.empty(), r.headers().firstValue("Access-Control-Allow-Origin"));
    }
}
