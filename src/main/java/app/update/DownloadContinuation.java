package app.update;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadContinuation extends S2.c_2 {
    public byte[] buffer;
    public BufferedOutputStream outputStream;
    public Object result;
    public InputStream inputStream;
    public int label;
    public Closeable resource;
    public long offset;
    public final UpdateDownloader downloader;
    public Closeable sink;
    public a3.p_2 response;
    public Closeable source;
    public Z2.p_2 body;
    public a3.o_2 request;

    public DownloadContinuation(UpdateDownloader updateDownloader, S2.c_2 continuation) {
        super(continuation);
        this.downloader = updateDownloader;
    }

    @Override
    public final Object n(Object result) throws IOException {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.downloader.download(null, null, null, this);
    }
}
