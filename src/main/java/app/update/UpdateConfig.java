/*
 * Holds the primary and mirror release URLs and the JSON key for an update check, and builds one
 * HTTP client per instance whose builder gets two 8-second timeouts and one 12-second timeout.
 */
package app.update;

import java.util.concurrent.TimeUnit;

public final class UpdateConfig {
    public final B3.r_2 httpClient;
    public final String jsonKey;
    public final String mirrorUrl;
    public final String primaryUrl;

    public UpdateConfig(String primaryUrl, String mirrorUrl, String jsonKey) {
        this.primaryUrl = primaryUrl;
        this.mirrorUrl = mirrorUrl;
        this.jsonKey = jsonKey;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        a3.h_2.e(timeUnit, "unit");
        B3.q_2 builder = new B3.q_2();
        builder.s = C3.b_2.b(8L, timeUnit);
        builder.t = C3.b_2.b(8L, timeUnit);
        builder.r = C3.b_2.b(12L, timeUnit);
        this.httpClient = new B3.r_2(builder);
    }
}
