/*
 * Hands a downloaded APK file to whichever app handles the package-archive type through an
 * ACTION_VIEW intent, then sets installedFlag and dismisses the dialog. The file is exposed as a
 * FileProvider content URI under the authority package name plus .fileprovider, which must match a
 * provider the app declares or getUriForFile throws.
 */
package app.update;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zenrelin.original.MainActivity;

import java.io.File;
import androidx.appcompat.app.AlertDialog;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class InstallApkCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final File apkFile;
    public final Ref.BooleanRef installedFlag;
    public final AlertDialog dialog;

    public InstallApkCoroutine(MainActivity mainActivity, File file, Ref.BooleanRef installedFlag, AlertDialog dialog, Continuation completion) {
        super(2, completion);
        this.activity = mainActivity;
        this.apkFile = file;
        this.installedFlag = installedFlag;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((InstallApkCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new InstallApkCoroutine(activity, apkFile, installedFlag, dialog, completion);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        ResultKt.throwOnFailure(value);
        MainActivity mainActivity = activity;
        Uri apkUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", apkFile);
        // The read grant lets the receiving app read the content URI; without it the file could not
        // be opened.
        mainActivity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // installedFlag is set before dismiss, so it already reads true when any dismiss handling
        // runs.
        installedFlag.element = true;
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
