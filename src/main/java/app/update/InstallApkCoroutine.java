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

public final class InstallApkCoroutine extends S2.h_2 implements Z2.p_2 {
    public final MainActivity activity;
    public final File apkFile;
    public final a3.m_2 installedFlag;
    public final f.f_2 dialog;

    public InstallApkCoroutine(MainActivity mainActivity, File file, a3.m_2 installedFlag, f.f_2 dialog, Q2.d completion) {
        super(2, completion);
        this.activity = mainActivity;
        this.apkFile = file;
        this.installedFlag = installedFlag;
        this.dialog = dialog;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((InstallApkCoroutine) j((Q2.d) completion, (j3.t_2) scope)).n(N2.k_2.a);
    }

    @Override
    public final Q2.d j(Q2.d completion, Object value) {
        return new InstallApkCoroutine(activity, apkFile, installedFlag, dialog, completion);
    }

    @Override
    public final Object n(Object value) {
        R1.b_2.q(value);
        MainActivity mainActivity = activity;
        Uri apkUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", apkFile);
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the
        // content URI; without it the file could not be opened.
        mainActivity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(1));
        // installedFlag is set before dismiss, so it already reads true when any dismiss handling
        // runs.
        installedFlag.p = true;
        dialog.dismiss();
        return N2.k_2.a;
    }
}
