/*
 * Builds a spinner progress dialog on the player's current activity and shows it. The dialog is
 * stored in the player's progressDialog field so that SpeechPlayer.dismissProgress can close it
 * later. SpeechPlayer posts this task to the UI thread through runOnUiThread.
 */
package com.altatro.recite.app;

import android.app.ProgressDialog;

import com.altatro.recite.R;

final class ProgressDialogTask implements Runnable {

    private SpeechPlayer speechPlayer;

    ProgressDialogTask(SpeechPlayer speechPlayer) {
        this.speechPlayer = speechPlayer;
    }

    @Override
    public void run() {
        try {
            // Overwrites any dialog reference already held, so only the newest dialog can be
            // dismissed through the field.
            speechPlayer.progressDialog = new ProgressDialog(speechPlayer.activity);
            speechPlayer.progressDialog.setTitle(speechPlayer.activity.getString(R.string.progs_download_sound));
            speechPlayer.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            speechPlayer.progressDialog.setMessage(speechPlayer.activity.getString(R.string.progs_download_sound_msg));
            speechPlayer.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
