package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class DiagnosticsReporter {
    public final LinkedHashMap lastReported = new LinkedHashMap();

    public DiagnosticsReporter(Context context) {
    }

    public final void recordFailure(FailureStage failureStage, Integer code) {
        PackageInfo currentWebViewPackage;
        String versionName;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        LinkedHashMap linkedHashMap = this.lastReported;
        Long lastTime = (Long) linkedHashMap.get(failureStage);
        // Each stage is reported at most once a minute.
        if (lastTime != null && elapsedRealtime - lastTime.longValue() < 60000) {
            return;
        }
        try {
            if (R1.g.c().isEmpty()) {
                return;
            }
            HashMap hashMap = new HashMap();
            hashMap.put("failure_stage", failureStage.name());
            if (code != null) {
                hashMap.put("failure_code", Integer.toString(code.intValue()));
            }
            if (Build.VERSION.SDK_INT >= 26 && (currentWebViewPackage = WebView.getCurrentWebViewPackage()) != null && (versionName = currentWebViewPackage.versionName) != null) {
                hashMap.put("", versionName);
            }
            Y1.c_2 crashlyticsComponent = (Y1.c_2) R1.g.d().b(Y1.c_2.class);
            if (crashlyticsComponent != null) {
                ReportedFailure reportedFailure = new ReportedFailure(failureStage.name());
                c2.r_2 crashlyticsController = crashlyticsComponent.a;
                crashlyticsController.o.a_3.a(new C2.i_2(crashlyticsController, reportedFailure, hashMap, 2));
                linkedHashMap.put(failureStage, Long.valueOf(elapsedRealtime));
                return;
            }
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } catch (Exception e) {
            Log.w("ZenreLinDiagnostics", "Could not record diagnostic: ".concat(e.getClass().getSimpleName()));
        }
    }
}
