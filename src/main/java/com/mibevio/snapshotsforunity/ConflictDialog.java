/*
 * Shows an alert dialog that compares two versions of a saved game, taken from a snapshot open
 * result that carries a conflict. The constructor stores the parent activity and the result.
 * showDialog then reads each snapshot's description and last-modified time and builds the message
 * from them.
 */
package com.mibevio.SnapshotsForUnity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.Date;

public class ConflictDialog {
    private FragmentActivity parent;
    private Snapshots.OpenSnapshotResult result;

    public ConflictDialog(FragmentActivity parent, Snapshots.OpenSnapshotResult result){
        this.parent = parent;
        this.result = result;
    }

    public void showDialog() {

        // Call showDialog only for a result that has a conflicting snapshot, since both snapshots
        // are dereferenced below without a null check.
        Snapshot latest = result.getSnapshot();
        Snapshot conflict = result.getConflictingSnapshot();

        // Last-modified timestamps are milliseconds since the epoch, which the Date constructor
        // expects, so toString prints them in the device's default time zone.
        long latestTimestamp = latest.getMetadata().getLastModifiedTimestamp();
        long conflictTimestamp = conflict.getMetadata().getLastModifiedTimestamp();

        Date latestDate = new Date(latestTimestamp);
        Date conflictDate = new Date (conflictTimestamp);

        String latestDescription = latest.getMetadata().getDescription();
        String conflictDescription = conflict.getMetadata().getDescription();

        AlertDialog.Builder builder = new AlertDialog.Builder(SnapshotsHelper.getParentInstance());

        builder.setTitle("Snapshots Conflict")
               .setMessage("Would you like to use the Latest Snapshot: " + latestDescription + " created at \n" + latestDate.toString() + " ?\n\nOr would you like to use the Conflicting Snapshot: " + conflictDescription + " created at \n" + conflictDate.toString() + " ?")
               .setPositiveButton("Use Latest", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               })
               .setNegativeButton("Use Conflict", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Its two methods match the dialog's two buttons, each receiving the same open result:
     * positive is labelled Use Latest and negative is labelled Use Conflict.
     */
    public interface ConflictDialogListener {
        public void onDialogNegativeClick(Snapshots.OpenSnapshotResult result);
        public void onDialogPositiveClick(Snapshots.OpenSnapshotResult result);
    }
}
