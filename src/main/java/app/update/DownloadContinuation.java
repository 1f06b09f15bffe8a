/*
 * Holds the suspended state of UpdateDownloader.download between resumptions. Its fields keep the
 * streams, buffer, counters and body lambda alive across suspension points, and label records
 * where execution resumes. invokeSuspend stores the resumed result, sets the high bit of label and
 * re-enters download with null arguments, so download reads its state from this object.
 */
package app.update;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class DownloadContinuation extends ContinuationImpl {
    public byte[] buffer;
    public BufferedOutputStream outputStream;
    public Object result;
    public InputStream inputStream;
    public int label;
    public Closeable resource;
    public long offset;
    public final UpdateDownloader downloader;
    public Closeable sink;
    public Ref.LongRef response;
    public Closeable source;
    public Function2 body;
    public Ref.IntRef request;

    public DownloadContinuation(UpdateDownloader updateDownloader, ContinuationImpl continuation) {
        super(continuation);
        this.downloader = updateDownloader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.downloader.download(null, null, null, this);
    }
}
