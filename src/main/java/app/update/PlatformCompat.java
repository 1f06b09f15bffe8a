/*
 * Static helpers that call Android PackageManager and back-navigation APIs. requirePackageInfo
 * discards the PackageInfo, so its only effect is the NameNotFoundException it throws when the
 * package is absent; noPackageInfoFlags supplies empty flags for that call.
 */
package app.update;

import android.content.pm.PackageManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class PlatformCompat {
    public static PackageManager.PackageInfoFlags noPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static OnBackInvokedCallback asBackInvokedCallback(Object value) {
        return (OnBackInvokedCallback) value;
    }

    public static void requirePackageInfo(PackageManager packageManager, String packageName, PackageManager.PackageInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        packageManager.getPackageInfo(packageName, flags);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Priority 1,000,000 equals OnBackInvokedDispatcher.PRIORITY_OVERLAY, so this callback is
        // offered back events ahead of default-priority callbacks.
        dispatcher.registerOnBackInvokedCallback(1_000_000, callback);
    }
}
