/*
 * Prepares a fresh temporary APK file in the update directory: it creates the directory if needed,
 * removes files last changed more than a day ago, and creates a uniquely named file with the
 * appupdate- prefix and .apk suffix. The new file is both stored in fileRef and returned. Any
 * failure, including the IOException for a directory that cannot be made, is rethrown unchanged
 * through sneakyThrow.
 */
package app.update;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class CreateTempApkCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final File dir;
    public final Ref.ObjectRef fileRef;

    public CreateTempApkCoroutine(File file, Ref.ObjectRef fileRef, Continuation completion) {
        super(2, completion);
        this.dir = file;
        this.fileRef = fileRef;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((CreateTempApkCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new CreateTempApkCoroutine(dir, fileRef, completion);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        try {
            File file;
            ResultKt.throwOnFailure(value);
            // mkdirs is tried only when dir is not already a directory; if dir exists as a plain
            // file, mkdirs fails and the IOException is thrown.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                String message = "Cannot create update directory";
                throw new IOException(message);
            }
            // Files older than one day are deleted.
            long currentTime = System.currentTimeMillis() - 86400000;
            // The cutoff is now minus 86,400,000 ms: with now at 100,000,000 the cutoff is
            // 13,600,000, so a file last changed at 13,000,000 is deleted. listFiles returns null
            // on an I/O error, which skips the cleanup.
            File[] files = dir.listFiles();
            if (files != null) {
                ArrayList arrayList = new ArrayList();
                for (File file2 : files) {
                    if (file2.lastModified() < currentTime) {
                        arrayList.add(file2);
                    }
                }
                // Old files are collected first and deleted afterwards; delete results are
                // ignored, so a file that cannot be removed stays without failing the step.
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    ((File) it.next()).delete();
                }
            }
            file = File.createTempFile("appupdate-", ".apk", dir);
            fileRef.element = file;
            return file;
        } catch (Throwable thrown) {
            // Catching Throwable and rethrowing it keeps the original exception type, checked or
            // not, for the caller.
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked exceptions pass without a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
