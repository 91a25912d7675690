/*
 * Runs on the handler's thread after a check; it either offers the download or, when asked, says
 * the app is up to date.
 */
package cn.calvenex.utils;

import android.widget.Toast;

import cn.calvenex.AppDialogs;
import cn.calvenex.R;

class UpdatePrompt implements Runnable {
    final UpdateCheckTask task;
    final int currentBuild;
    final UpdateChecker.VersionInfo info;

    UpdatePrompt(UpdateCheckTask task, int currentBuild, UpdateChecker.VersionInfo info) {
        this.task = task;
        this.currentBuild = currentBuild;
        this.info = info;
    }

    public void run() {
        // Offers the download only for a strictly higher build with a non-empty URL. Installed 120
        // against 125 prompts; 125 against 125 does not, and neither does a missing build tag,
        // which reads as -1.
        if (currentBuild < info.getBuild() && info.getUrl() != null && info.getUrl().length() != 0) {
            AppDialogs.createConfirmDialog(task.context, R.string.promptNewVersion, R.string.promptConfirmDownload, new DownloadClickListener(this), null).create().show();
        } else if (task.showUpToDate) {
            Toast.makeText(task.context, R.string.promptYouAreUpToDate, Toast.LENGTH_LONG).show();
        }
    }
}
