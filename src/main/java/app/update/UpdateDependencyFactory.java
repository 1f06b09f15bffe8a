/*
 * Builds one of three update-related objects for the activity, chosen by kind: 0 reads the primary
 * and mirror release API URLs and the JSON key from string resources into an UpdateConfig, 1 makes
 * an UpdateDownloader, and any other value makes a DiagnosticsReporter.
 */
package app.update;

import android.content.Context;

import com.zenrelin.original.MainActivity;
import com.zenrelin.original.R;
import kotlin.jvm.functions.Function0;

public final class UpdateDependencyFactory implements Function0 {
    public final MainActivity activity;
    public final int kind;

    public UpdateDependencyFactory(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Context context = this.activity;
        // The downloader and the reporter get the application context and not the activity, so
        // neither holds the activity itself; kind 0 uses the activity only to read strings.
        switch (this.kind) {
            case 0:
                String primaryUrl = context.getString(R.string.app_primary_release_api);
                String mirrorUrl = context.getString(R.string.app_mirror_release_api);
                String jsonKey = context.getString(R.string.app_update_json_key);
                return new UpdateConfig(primaryUrl, mirrorUrl, jsonKey);
            case 1:
                Context applicationContext = context.getApplicationContext();
                return new UpdateDownloader(applicationContext);
            // Any kind other than 0 or 1 ends here; kind 5, for example, also yields a
            // DiagnosticsReporter.
            default:
                Context appContext = context.getApplicationContext();
                return new DiagnosticsReporter(appContext);
        }
    }
}
