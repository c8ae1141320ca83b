/*
 * Reacts to the status broadcast from a package install session. If the user must confirm, it
 * launches the installer's prompt. On success it does nothing. Any other status calls
 * LauncherActivity.installEnded and shows a toast explaining the failure.
 */
package com.zalvenia.re4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

// Handles install session status broadcasts from the package installer.
public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it is reported as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                // NEW_TASK is required because a receiver's context is not an activity.
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(prompt);
            }
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            return;
        }

        LauncherActivity.installEnded();
        String detail;
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // An aborted install ends the message with a bare period; other failures add the
            // installer's message or the raw status code.
            detail = ".";
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            detail = ": " + (message != null ? message : "status " + status);
        }
        Toast.makeText(context, "The update wasn't installed" + detail, Toast.LENGTH_LONG).show();
    }
}
