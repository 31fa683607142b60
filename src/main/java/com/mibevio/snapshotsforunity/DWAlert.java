/*
 * Lets Unity show a native alert with two buttons and learn how it was closed. Each outcome is
 * sent back to the DWAlertWrapper game object's alertButtonClicked method as the caller's id, a
 * semicolon and a code, so Unity can match replies to requests.
 */
package com.mibevio.SnapshotsForUnity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Helper class that allows Unity to ask for an alert dialog box.
 */
public class DWAlert {

    public static void ShowAlert ( final String id, final String title, final String message, final String positiveButton, final String negativeButton, final int theme ) {
        final Activity current = UnityPlayer.currentActivity;
        // Dialogs must be built on the UI thread, so the work is posted there and ShowAlert
        // returns before the dialog shows.
        current.runOnUiThread ( new Runnable() {
            public void run() {
                try {
                    // theme is passed straight to the builder as a theme resource id.
                    new AlertDialog.Builder( current, theme )
                    .setTitle( title )
                    .setMessage( message )
                    .setCancelable( true )
                    .setPositiveButton( positiveButton, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton ) {
                            UnityPlayer.UnitySendMessage( "DWAlertWrapper", "alertButtonClicked", id + ";1" );
                        }
                    } )
                    .setNegativeButton( negativeButton, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton ) {
                            UnityPlayer.UnitySendMessage( "DWAlertWrapper", "alertButtonClicked", id + ";2" );
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener() {
                        public void onCancel( DialogInterface dialog ) {
                            // Cancelable is true, so pressing back or tapping outside ends here
                            // with code 3, distinct from the button codes 1 and 2.
                            UnityPlayer.UnitySendMessage( "DWAlertWrapper", "alertButtonClicked", id + ";3" );
                        }
                    } )
                    .show();
                } catch( Exception e ) {
                    Log.e( "DWAlert", "Exception while showing alert:", e );
                    // Code 4 reports that the dialog could not be built or shown.
                    UnityPlayer.UnitySendMessage( "DWAlertWrapper", "alertButtonClicked", id + ";4" );
                }
            }
        });
    }

}
