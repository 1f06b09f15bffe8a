/*
 * Callbacks that need nothing but their kind: 12 takes the answer to the notification permission
 * request, 13 logs the FCM token once its task completes, and 14 pads the view it is set on by the
 * system bars (edge to edge from API 35).
 */
package callbacks;

import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class StatelessCallback implements ActivityResultCallback<Boolean>, OnCompleteListener<String>, OnApplyWindowInsetsListener {
    public final int kind;

    public StatelessCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(Boolean granted) {
        Log.d("ZenreLinNotifications", "Notification permission granted: " + granted);
    }

    @Override
    public final void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("ZenreLinFCM", "Fetching the FCM token failed", task.getException());
            return;
        }
        Log.d("ZenreLinFCM", "FCM token: " + task.getResult());
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
