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

public final class ShareQrTask extends S2.h_2 implements Z2.p_2 {
    public final MainActivity activity;
    public final String url;

    public ShareQrTask(MainActivity mainActivity, String url, Q2.d continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.url = url;
    }

    @Override
    public final Object g(Object scope, Object continuation) {
        j3.t_2 coroutineScope = (j3.t_2) scope;
        return ((ShareQrTask) j((Q2.d) continuation, coroutineScope)).n(N2.k_2.a);
    }

    @Override
    public final Q2.d j(Q2.d continuation, Object value) {
        return new ShareQrTask(this.activity, this.url, continuation);
    }

    @Override
    public final Object n(Object result) {
        R1.b_2.q(result);
        String url = this.url;
        Context context = this.activity;
        try {
            B3.q_2 builder = new B3.q_2();
            builder.h = false;
            builder.i = false;
            B3.r_2 client = new B3.r_2(builder);
            C2.D_2 requestBuilder = new C2.D_2(2);
            requestBuilder.z(url);
            B3.t_2 request = requestBuilder.b();
            B3.v_2 response = new F3.h_2(client, request).c();
            File savedFile = null;
            try {
                B3.y_2 body = response.v;
                if (body != null) {
                    int code = response.s;
                    if (200 <= code && code < 300) {
                        String contentType = B3.v_2.a(response, "Content-Type");
                        if (h3.n_2.W(contentType == null ? "" : contentType, "image/png", false)) {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            InputStream inputStream = body.f().l();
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
                                        withinLimit = false;
                                        break;
                                    }
                                    outputStream.write(buffer, 0, read);
                                }
                            } catch (Throwable readFailure) {
                                Y0.a_2.c(inputStream, readFailure);
                                throw readFailure;
                            }
                            inputStream.close();
                            if (withinLimit) {
                                byte[] bytes = outputStream.toByteArray();
                                if (bytes.length >= 8) {
                                    Collection header = O2.g.I(bytes);
                                    byte[] headerBytes = new byte[header.size()];
                                    int i = 0;
                                    Iterator iterator = header.iterator();
                                    while (iterator.hasNext()) {
                                        headerBytes[i] = ((Number) iterator.next()).byteValue();
                                        i++;
                                    }
                                    if (Arrays.equals(headerBytes, new byte[]{})) {
                                        File sharedDir = new File(context.getCacheDir(), "shared");
                                        if (sharedDir.exists() || sharedDir.mkdirs()) {
                                            File target = new File(sharedDir, "zenrelin-qr.png");
                                            FileOutputStream fileOutputStream = new FileOutputStream(target);
                                            try {
                                                fileOutputStream.write(bytes);
                                            } catch (Throwable writeFailure) {
                                                Y0.a_2.c(fileOutputStream, writeFailure);
                                                throw writeFailure;
                                            }
                                            fileOutputStream.close();
                                            savedFile = target;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable failure) {
                Y0.a_2.c(response, failure);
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
