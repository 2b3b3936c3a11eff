// Stand-in for the list-variants sample's AsyncTaskEx: an AsyncTask meant to run on an
// AsyncTaskThreadPool (cancel and isCancelled come from AsyncTask).
package lb.listviewvariants.utils.async_task_thread_pool;

import android.os.AsyncTask;

public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
