/*
 * Dialog handler for the new-version prompt. On a press it downloads the APK from the URL in the
 * prompt's version info into the public Downloads folder through UpdateChecker, which installs it
 * when the download completes.
 */
package cn.calvenex.utils;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import cn.calvenex.R;

import java.io.File;

class DownloadClickListener implements DialogInterface.OnClickListener {
    final UpdatePrompt prompt;

    DownloadClickListener(UpdatePrompt prompt) {
        this.prompt = prompt;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        File downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Uri uri = Uri.parse(prompt.info.getUrl());
        // The file is named after the URL's last path segment: ".../files/app.apk" is saved as
        // Downloads/app.apk.
        File file = new File(downDir, uri.getLastPathSegment());
        UpdateChecker checker = new UpdateChecker();
        // A new checker per click holds this download's id for its completion receiver.
        if (!checker.downloadApk(prompt.task.context, prompt.info.getUrl(), prompt.task.context.getResources().getString(R.string.downloadNewVersionTitle), prompt.task.context.getResources().getString(R.string.promptConfirmDownload), file.getAbsolutePath())) {
            // Shown only when the download could not be queued.
            Toast.makeText(prompt.task.context, R.string.promptUnableToDownload, Toast.LENGTH_LONG).show();
        }
    }
}
