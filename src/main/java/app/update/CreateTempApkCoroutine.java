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

public final class CreateTempApkCoroutine extends S2.h_2 implements Z2.p_2 {
    public final File dir;
    public final a3.q_2 fileRef;

    public CreateTempApkCoroutine(File file, a3.q_2 fileRef, Q2.d completion) {
        super(2, completion);
        this.dir = file;
        this.fileRef = fileRef;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((CreateTempApkCoroutine) j((Q2.d) completion, (j3.t_2) scope)).n(N2.k_2.a);
    }

    @Override
    public final Q2.d j(Q2.d completion, Object value) {
        return new CreateTempApkCoroutine(dir, fileRef, completion);
    }

    @Override
    public final Object n(Object value) {
        try {
            File file;
            R1.b_2.q(value);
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
            fileRef.p = file;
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
