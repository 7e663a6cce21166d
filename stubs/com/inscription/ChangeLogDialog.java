// Stand-in for the ChangeLogDialog library (not served by any registry reached here).
package com.inscription;

import android.app.Activity;
import android.app.AlertDialog;

/** Shows the app's change log, its string resource "changelog", in a dialog. */
public class ChangeLogDialog {
    private final Activity activity;

    public ChangeLogDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        int id = activity.getResources().getIdentifier("changelog", "string", activity.getPackageName());
        new AlertDialog.Builder(activity)
                .setTitle("Changelog")
                .setMessage(activity.getString(id))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
