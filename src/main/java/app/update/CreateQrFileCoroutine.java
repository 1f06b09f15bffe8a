/*
 * Downloads an image from the given URL and saves it to a file in the app cache, returning that
 * File, or null whenever any check fails or an exception occurs. The response must come straight
 * from the URL with no redirect followed, have a 2xx code, have a Content-Type starting with
 * image/png, be at most 4 MiB and begin with a fixed eight-byte header. The coroutine plumbing
 * calls invoke, which calls create for a fresh instance, then runs invokeSuspend at once. The work
 * never suspends and the HTTP call blocks, which is why ShareQrJob runs it on Dispatchers.IO.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import com.zenrelin.original.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The arity 2 passed to super matches Function2: a scope and a continuation.
 */
public final class CreateQrFileCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String url;

    public CreateQrFileCoroutine(MainActivity mainActivity, String url, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.url = url;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        // invokeSuspend never suspends, so the caller gets the File or null directly.
        return ((CreateQrFileCoroutine) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The scope value is not used. The new instance only takes over the activity, the URL and
        // the given continuation.
        return new CreateQrFileCoroutine(this.activity, this.url, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure. With Unit it returns normally.
        ResultKt.throwOnFailure(result);
        String url = this.url;
        Context context = this.activity;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // With redirects off, a 3xx response comes back as is and fails the 2xx check below.
            // Only the URL's own response can be saved.
            builder.followRedirects(false);
            builder.followSslRedirects(false);
            OkHttpClient client = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            // execute blocks the calling thread until the response headers arrive.
            Response response = client.newCall(request).execute();
            File savedFile = null;
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    int code = response.code();
                    // For example, 200 and 204 pass, while 301 and 404 lead to a null result.
                    if (200 <= code && code < 300) {
                        String contentType = response.header("Content-Type");
                        // A missing header counts as the empty string and fails. The comparison is
                        // case-sensitive, and because it checks a prefix, "image/png; x=y" also
                        // passes.
                        if (StringsKt.startsWith(contentType == null ? "" : contentType, "image/png", false)) {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            InputStream inputStream = body.byteStream();
                            boolean withinLimit = true;
                            try {
                                byte[] buffer = new byte[8192];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    // Images larger than 4 MiB are rejected.
                                    if (outputStream.size() + read > 4194304) {
                                        // The check runs before each write, so the buffer never
                                        // goes past 4194304 bytes. A body of exactly that size is
                                        // still accepted, because the sum equals the limit rather
                                        // than exceeding it.
                                        withinLimit = false;
                                        break;
                                    }
                                    outputStream.write(buffer, 0, read);
                                }
                            } catch (Throwable readFailure) {
                                // Closes the stream with any close failure added as suppressed,
                                // then rethrows the read failure.
                                CloseableKt.closeFinally(inputStream, readFailure);
                                throw readFailure;
                            }
                            inputStream.close();
                            if (withinLimit) {
                                byte[] bytes = outputStream.toByteArray();
                                // A body shorter than eight bytes is never saved.
                                if (bytes.length >= 8) {
                                    // Copies the first eight bytes into a plain array so that
                                    // Arrays.equals can compare them.
                                    Collection header = ArraysKt.take(bytes, 8);
                                    byte[] headerBytes = new byte[header.size()];
                                    int i = 0;
                                    Iterator iterator = header.iterator();
                                    while (iterator.hasNext()) {
                                        headerBytes[i] = ((Number) iterator.next()).byteValue();
                                        i++;
                                    }
                                    if (Arrays.equals(headerBytes, new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A})) {
                                        File sharedDir = new File(context.getCacheDir(), "shared");
                                        // If the folder cannot be created, the result is null with
                                        // no exception.
                                        if (sharedDir.exists() || sharedDir.mkdirs()) {
                                            // The file name is fixed, so each share overwrites the
                                            // previous image.
                                            File target = new File(sharedDir, "zenrelin-qr.png");
                                            FileOutputStream fileOutputStream = new FileOutputStream(target);
                                            try {
                                                fileOutputStream.write(bytes);
                                            } catch (Throwable writeFailure) {
                                                CloseableKt.closeFinally(fileOutputStream, writeFailure);
                                                throw writeFailure;
                                            }
                                            fileOutputStream.close();
                                            // Set only after the write and the close have both
                                            // succeeded.
                                            savedFile = target;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable failure) {
                // The response is closed on any throw, with close failures added as suppressed.
                CloseableKt.closeFinally(response, failure);
                throw failure;
            }
            response.close();
            return savedFile;
        } catch (Exception e) {
            Log.w("ShareQr", "Could not prepare QR image", e);
            return null;
        }
    }
}
