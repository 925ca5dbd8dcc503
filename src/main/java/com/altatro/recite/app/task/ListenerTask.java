/*
 * Wraps AsyncTask so a TaskListener gets onStart before the background work and onResult with its
 * value afterwards, both on the UI thread. The listener has to be set through executeWithListener,
 * because a plain execute leaves it null and then no callbacks fire.
 */
package com.altatro.recite.app.task;

import android.os.AsyncTask;

public abstract class ListenerTask<Params, Progress, Result, Callback extends TaskListener<Result>> extends AsyncTask<Params, Progress, Result> {
    private TaskListener<Result> listener = null;

    public void executeWithListener(TaskListener<Result> l, Params... p) {
        this.listener = l;
        this.execute(p);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
