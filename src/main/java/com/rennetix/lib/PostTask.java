/*
 * Runs one ConnectionManager post off the main thread. Once it returns, it dismisses the progress
 * dialog if one was given and is still showing. The post type travels as its constant name and is
 * turned back into a ConnectionManager.PostType in the background step.
 */
package com.rennetix.lib;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Posts one request of the given type off the main thread, with an optional progress dialog.
 */
class PostTask extends AsyncTask<Void, Void, String> {
    private final ProgressDialog progressDialog;
    private final String type;

    PostTask(ProgressDialog progressDialog, String type) {
        this.progressDialog = progressDialog;
        this.type = type;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Enum.valueOf needs the exact constant name, so a type string that names no PostType
        // throws IllegalArgumentException on the worker thread.
        return ConnectionManager.getConnectionManager().post(ConnectionManager.PostType.valueOf(type));
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground. The dialog may be null, and isShowing
        // keeps an already closed dialog from being dismissed again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
