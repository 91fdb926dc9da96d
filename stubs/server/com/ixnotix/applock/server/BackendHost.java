// Part of the stand-in for AppLock's backend: points the app (ApiUrls.hostBytes) at a BackendServer
// instead of the real host, which is never contacted.
package com.ixnotix.applock.server;

import com.app.common.ApiUrls;

import java.io.File;
import java.io.IOException;

/**
 * Sets {@link ApiUrls#hostBytes} to the shifted bytes of a base URL ({@code hostBytes[i] = url.charAt(i) + 4},
 * trailing '/' kept, since ApiUrls appends each path to it), so every {@code ApiUrls} URL decodes to the server
 * stand-in.
 */
public final class BackendHost {

    private BackendHost() {
    }

    /** The shifted bytes of {@code url}: each char + 4. */
    private static byte[] encode(String url) {
        byte[] b = new byte[url.length()];
        for (int i = 0; i < url.length(); i++) {
            int c = url.charAt(i) + 4;
            if (c > 127) {
                throw new IllegalArgumentException("not encodable in ApiUrls.hostBytes: " + url);
            }
            b[i] = (byte) c;
        }
        return b;
    }

    /** Points the app at {@code baseUrl} (a '/' is appended when missing). */
    private static void pointAppAt(String baseUrl) {
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        ApiUrls.hostBytes = encode(baseUrl);
    }

    /** Points the app at a started server. */
    private static void pointAppAt(BackendServer server) {
        String url = server.getBaseUrl();
        if (url == null) {
            throw new IllegalStateException("server not started");
        }
        pointAppAt(url);
    }

    /** Starts a server over a temp copy of the default data ({@code dataDir} null) or over {@code dataDir}, and points the app at it. */
    private static BackendServer startAndPointApp(File dataDir) throws IOException {
        BackendServer server = BackendServer.start(dataDir);
        pointAppAt(server);
        return server;
    }

    public static BackendServer startAndPointApp() throws IOException {
        return startAndPointApp(null);
    }
}
