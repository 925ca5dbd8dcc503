/*
 * Base for background tasks whose work lives in computeResult. doInBackground catches any
 * Throwable and stores it in a field instead of letting it escape the worker thread. A caller
 * therefore reads getError after completion to tell a null result from a failure.
 */
package com.altatro.recite.app.task;

import android.os.AsyncTask;

public abstract class CallbackTask<Params, Progress, Result, Callback extends TaskCallback<Result>> extends AsyncTask<Params, Progress, Result> {
    private TaskCallback<Result> callback = null;
    private Throwable error;

    public final void executeWithCallback(TaskCallback<Result> cb, Params... p) {
        this.callback = cb;
        this.execute(p);
    }

    @Override
    protected Result doInBackground(Params... params) {
        Result r = null;
        // The error is cleared at the start of each run, so an earlier error does not remain.
        error = null;
        try {
            r = computeResult();
        } catch (Throwable e) {
            error = e;
        }
        return r;
    }

    protected abstract Result computeResult() throws Throwable;

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
    }

    public final Throwable getError() {
        return error;
    }

    public final void setError(Throwable error) {
        this.error = error;
    }

}
