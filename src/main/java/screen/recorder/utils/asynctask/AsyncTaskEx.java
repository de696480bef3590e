package screen.recorder.utils.asynctask;

import android.os.AsyncTask;

/**
 * A background task run by an AsyncTaskQueue: doInBackground on a worker thread, then
 * onPostExecute on the main thread, unless cancelled.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    public abstract Result doInBackground(Params... params);

    @Override
    public void onPostExecute(Result result) {
    }
}
