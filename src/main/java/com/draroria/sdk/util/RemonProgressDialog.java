/*
 * Shows a themed ProgressDialog through the AsyncTask lifecycle: onPreExecute creates and shows it
 * on the UI thread, the background step does no work, and the dialog stays up until
 * dismissProgress or cancellation. showProgress and dismissProgress do nothing until execute has
 * created the dialog.
 */
package com.draroria.sdk.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.draroria.sdk.R;

public class RemonProgressDialog extends AsyncTask<String, String, String> {

    private ProgressDialog progressbar;
    private Context context;

    public  RemonProgressDialog(final Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressbar = new ProgressDialog(context,R.style.RemonProgressTheme);
        progressbar.show();
    }

    @Override
    protected String doInBackground(String... params) {
        return "completed";
    }

    public void showProgress() {
        if (progressbar == null) {
            return;
        }

        progressbar.show();
    }

    public void dismissProgress() {
        if (progressbar == null) {
            return;
        }

        if (progressbar.isShowing()) {
            progressbar.dismiss();
        }
    }

    /**
     * Finishing the task does not dismiss the dialog, so callers must call dismissProgress
     * themselves.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(String...values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        // Clearing the field makes later showProgress and dismissProgress calls return at once.
        if (progressbar != null) {
            progressbar.cancel();
            progressbar.dismiss();
            progressbar = null;
        }
        super.onCancelled();
    }
}
