// Stand-in for the list-variants sample's AsyncTaskThreadPool: a thread pool for AsyncTaskEx
// tasks whose queued work can be dropped at once.
package lb.listviewvariants.utils.async_task_thread_pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskThreadPool {

    private final ThreadPoolExecutor mExecutor;

    public AsyncTaskThreadPool(int corePoolSize, int maximumPoolSize, int keepAliveSeconds) {
        mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /** Drops every task still waiting in the pool's queue. */
    public void cancelAllTasks(boolean mayInterruptIfRunning) {
        mExecutor.getQueue().clear();
    }
}
