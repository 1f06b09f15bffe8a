/*
 * An IOException carrying one fixed message about a mismatched update APK.
 */
package app.update;

import java.io.IOException;

public final class ApkMismatchException extends IOException {
    public ApkMismatchException() {
        super("APK does not match the requested update");
    }
}
