/*
 * Takes the result of an activity that MainActivity launched, chosen by kind. Kind 11 is voice
 * search: the first recognised text goes into the page's search field beside .pika-search-mic,
 * quoted as a JavaScript string, and the field is told of the new input.
 */
package handlers;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.zenrelin.original.MainActivity;

import org.json.JSONObject;

import java.util.ArrayList;

public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final MainActivity activity;

    public ActivityResultHandler(int kind, MainActivity mainActivity) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (this.kind != 11 || result.getResultCode() != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches == null || matches.isEmpty()) {
            return;
        }
        String text = JSONObject.quote(matches.get(0));
        this.activity.webView.evaluateJavascript("(function(text){var mic=document.querySelector('.pika-search-mic');"
            + "var input=mic&&mic.parentElement&&mic.parentElement.querySelector('input');"
            + "if(!input)return false;input.value=text;input.focus();"
            + "input.dispatchEvent(new Event('input',{bubbles:true}));"
            + "input.dispatchEvent(new Event('change',{bubbles:true}));return true;})(" + text + ")", null);
    }
}
