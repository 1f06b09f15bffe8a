/*
 * Tries the primary and then the mirror update source in order, and returns the first parsed
 * config whose revision is at least the given minimum, or null when none qualifies. invokeSuspend
 * builds a GET request for each URL, reads the response body as text in 1024-char chunks, and
 * passes the whole text and the config's JSON key to UpdateParser.parseConfig. Any exception for
 * one source sends the loop on to the next. invoke builds a fresh instance through create with the
 * new completion before running invokeSuspend, so each run has its own completion.
 */
package app.update;

import java.io.Reader;
import java.util.Iterator;

import util.UpdateParser;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FetchUpdateCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final UpdateConfig config;
    public final long minRevision;

    public FetchUpdateCoroutine(UpdateConfig config, long minRevision, Continuation completion) {
        super(2, completion);
        this.config = config;
        this.minRevision = minRevision;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        return ((FetchUpdateCoroutine) create(coroutineScope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new FetchUpdateCoroutine(this.config, this.minRevision, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The primary URL comes first, so it wins whenever it yields an acceptable config; the
        // mirror is tried only when the primary is unusable, fails or is too old.
        Iterator iterator = CollectionsKt.listOf(new String[]{config.primaryUrl, config.mirrorUrl}).iterator();
        while (iterator.hasNext()) {
            String url = (String) iterator.next();
            if (!UpdateParser.isUsableUrl(url)) {
                continue;
            }
            AppConfig fetched = null;
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                requestBuilder.method("GET", null);
                Request request = requestBuilder.build();
                Response response = config.httpClient.newCall(request).execute();
                AppConfig parsed = null;
                try {
                    int code = response.code();
                    // Only 2xx statuses with the further flag set are read; a 304 or 404, for
                    // example, leaves parsed null and the loop moves on.
                    if (200 <= code && code < 300 && response.request().url().isHttps()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            Reader reader = body.charStream();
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
                    // On a failure while reading, closeFinally gets the response and the error is
                    // rethrown, so the outer catch turns it into a skipped source.
                    CloseableKt.closeFinally(response, e);
                    throw e;
                }
                response.close();
                fetched = parsed;
            } catch (Exception e) {
                // A failing source is skipped.
            }
            // A config older than minRevision counts as no result: with minRevision 500, a
            // primary revision of 499 sends the loop on to the mirror.
            if (fetched != null && fetched.revision >= this.minRevision) {
                return fetched;
            }
        }
        return null;
    }
}
