// Stand-in for the list-variants sample's AsyncTaskThreadPool: runs AsyncTaskEx tasks on its own
// thread pool and can cancel all of them at once.
package lb.listviewvariants.utils.async_task_thread_pool;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskThreadPool {

    private final ThreadPoolExecutor mExecutor;
    private final ArrayList<AsyncTaskEx<?, ?, ?>> mTasks = new ArrayList<AsyncTaskEx<?, ?, ?>>();

    public AsyncTaskThreadPool(int corePoolSize, int maximumPoolSize, int keepAliveSeconds) {
        mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    @SafeVarargs
    public final <P> void executeAsyncTask(AsyncTaskEx<P, ?, ?> task, P... params) {
        synchronized (mTasks) {
            mTasks.add(task);
        }
        task.executeOnExecutor(mExecutor, params);
    }

    public void cancelAllTasks(boolean mayInterruptIfRunning) {
        synchronized (mTasks) {
            for (AsyncTaskEx<?, ?, ?> task : mTasks) {
                task.cancel(mayInterruptIfRunning);
            }
            mTasks.clear();
        }
    }
}
