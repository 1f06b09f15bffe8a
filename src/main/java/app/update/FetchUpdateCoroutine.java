/*
 * Tries the primary and then the mirror update source in order, and returns the first parsed
 * config whose revision is at least the given minimum, or null when none qualifies. The body in n
 * builds a GET request for each URL, reads the response body as text in 1024-char chunks, and
 * passes the whole text and the config's JSON key to UpdateParser.parseConfig. Any exception for
 * one source sends the loop on to the next. g builds a fresh instance through j with the new
 * completion before running n, so each run has its own completion.
 */
package app.update;

import java.io.Reader;
import java.util.Iterator;

import util.UpdateParser;

public final class FetchUpdateCoroutine extends S2.h_2 implements Z2.p_2 {
    public final UpdateConfig $config;
    public final long $minTimestamp;

    public FetchUpdateCoroutine(UpdateConfig config, long minTimestamp, Q2.d completion) {
        super(2, completion);
        this.$config = config;
        this.$minTimestamp = minTimestamp;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        j3.t_2 coroutineScope = (j3.t_2) scope;
        return ((FetchUpdateCoroutine) j((Q2.d) completion, coroutineScope)).n(N2.k_2.a);
    }

    @Override
    public final Q2.d j(Q2.d completion, Object value) {
        return new FetchUpdateCoroutine(this.$config, this.$minTimestamp, completion);
    }

    @Override
    public final Object n(Object result) {
        R1.b_2.q(result);
        UpdateConfig config = this.$config;
        // The primary URL comes first, so it wins whenever it yields an acceptable config; the
        // mirror is tried only when the primary is unusable, fails or is too old.
        Iterator iterator = O2.i_2.l(new String[]{config.primaryUrl, config.mirrorUrl}).iterator();
        while (iterator.hasNext()) {
            String url = (String) iterator.next();
            if (!UpdateParser.isUsableUrl(url)) {
                continue;
            }
            AppConfig fetched = null;
            try {
                C2.D_2 requestBuilder = new C2.D_2(2);
                requestBuilder.z(url);
                requestBuilder.t("GET", null);
                B3.t_2 request = requestBuilder.b();
                B3.v_2 response = new F3.h_2(config.httpClient, request).c();
                AppConfig parsed = null;
                try {
                    int code = response.s;
                    // Only 2xx statuses with the further flag set are read; a 304 or 404, for
                    // example, leaves parsed null and the loop moves on.
                    if (200 <= code && code < 300 && ((B3.n_2) response.p.r).i) {
                        B3.y_2 body = response.v;
                        if (body != null) {
                            Reader reader = body.a();
                            StringBuilder text = new StringBuilder();
                            char[] buffer = new char[1024];
                            // Bodies growing past 16384 chars are dropped.
                            do {
                                int read = reader.read(buffer);
                                if (read < 0) {
                                    // Parsing happens only once read reports end of stream, so a
                                    // body cut off by the length limit never reaches the parser.
                                    parsed = UpdateParser.parseConfig(text.toString(), config.jsonKey);
                                    break;
                                }
                                text.append(buffer, 0, read);
                            } while (text.length() <= 16384);
                        }
                    }
                } catch (Throwable e) {
                    // On a failure while reading, Y0.a_2.c is given the response and the error is
                    // rethrown, so the outer catch turns it into a skipped source.
                    Y0.a_2.c(response, e);
                    throw e;
                }
                response.close();
                fetched = parsed;
            } catch (Exception e) {
                // A failing source is skipped.
            }
            // A config older than minTimestamp counts as no result: with minTimestamp 500, a
            // primary revision of 499 sends the loop on to the mirror.
            if (fetched != null && fetched.revision >= this.$minTimestamp) {
                return fetched;
            }
        }
        return null;
    }
}
