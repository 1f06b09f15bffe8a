/*
 * Sends failure reports to Firebase Crashlytics as non-fatal exceptions, tagged with the failure
 * stage and an optional numeric code. A per-stage timestamp map, measured on the elapsedRealtime
 * clock, drops repeat reports of the same stage within a minute. The timestamp is stored only
 * after a report has been recorded, so an attempt that is skipped or fails does not start the
 * minute. Any exception raised while reporting is caught and logged as a warning that carries only
 * the exception's class name.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class DiagnosticsReporter {
    /**
     * Keyed by FailureStage, with the value being the elapsedRealtime in milliseconds of that
     * stage's last recorded report.
     */
    public final LinkedHashMap lastReported = new LinkedHashMap();
    public final Context context;

    public DiagnosticsReporter(Context context) {
        this.context = context;
    }

    public final void recordFailure(FailureStage failureStage, Integer code) {
        PackageInfo currentWebViewPackage;
        String versionName;
        // elapsedRealtime counts from boot and keeps running during sleep, so changes to the wall
        // clock do not shift the window.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        LinkedHashMap linkedHashMap = this.lastReported;
        // For example, a last report at 100000 ms and a current time of 150000 ms gives 50000 <
        // 60000, so the report is skipped, while at 160000 ms it is sent again.
        Long lastTime = (Long) linkedHashMap.get(failureStage);
        // Each stage is reported at most once a minute.
        if (lastTime != null && elapsedRealtime - lastTime.longValue() < 60000) {
            return;
        }
        try {
            // With no initialized Firebase app there is nowhere to report, so the method returns
            // without updating the timestamp.
            if (FirebaseApp.getApps(context).isEmpty()) {
                return;
            }
            HashMap hashMap = new HashMap();
            hashMap.put("failure_stage", failureStage.name());
            if (code != null) {
                hashMap.put("failure_code", Integer.toString(code.intValue()));
            }
            // The WebView package version is added only on API 26 and later, where
            // getCurrentWebViewPackage exists, and only when both the package and its versionName
            // are known.
            if (Build.VERSION.SDK_INT >= 26 && (currentWebViewPackage = WebView.getCurrentWebViewPackage()) != null && (versionName = currentWebViewPackage.versionName) != null) {
                hashMap.put("", versionName);
            }
            FirebaseCrashlytics crashlyticsComponent = FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
            if (crashlyticsComponent != null) {
                ReportedFailure reportedFailure = new ReportedFailure(failureStage.name());
                CustomKeysAndValues.Builder keys = new CustomKeysAndValues.Builder();
                for (Object key : hashMap.keySet()) {
                    keys.putString((String) key, (String) hashMap.get(key));
                }
                crashlyticsComponent.recordException(reportedFailure, keys.build());
                linkedHashMap.put(failureStage, Long.valueOf(elapsedRealtime));
                return;
            }
            // A missing Crashlytics component throws here, and the catch below turns that into a
            // logged warning.
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } catch (Exception e) {
            Log.w("ZenreLinDiagnostics", "Could not record diagnostic: ".concat(e.getClass().getSimpleName()));
        }
    }
}
