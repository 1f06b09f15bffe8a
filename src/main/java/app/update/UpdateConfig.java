/*
 * Holds the primary and mirror release URLs and the JSON key for an update check, and builds one
 * HTTP client per instance whose builder gets two 8-second timeouts and one 12-second timeout.
 */
package app.update;

import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;

public final class UpdateConfig {
    public final OkHttpClient httpClient;
    public final String jsonKey;
    public final String mirrorUrl;
    public final String primaryUrl;

    public UpdateConfig(String primaryUrl, String mirrorUrl, String jsonKey) {
        this.primaryUrl = primaryUrl;
        this.mirrorUrl = mirrorUrl;
        this.jsonKey = jsonKey;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(8L, timeUnit);
        builder.writeTimeout(8L, timeUnit);
        builder.connectTimeout(12L, timeUnit);
        this.httpClient = builder.build();
    }
}
