package screen.recorder.utils.asynctask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs AsyncTaskEx tasks on its own thread pool; cancelAll cancels every task it was given.
 */
public class AsyncTaskQueue {

    private final ThreadPoolExecutor executor;
    private final List<AsyncTaskEx> tasks = new ArrayList<>();

    public AsyncTaskQueue() {
        this(1, 1, 10);
    }

    /**
     * @param corePoolSize threads kept
     * @param maxPoolSize  threads at most
     * @param keepAliveSeconds how long an extra idle thread lives
     */
    public AsyncTaskQueue(int corePoolSize, int maxPoolSize, int keepAliveSeconds) {
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public synchronized void execute(AsyncTaskEx task) {
        tasks.add(task);
        // no params: the tasks take none, and a raw call would hand them an Object[] their typed
        // doInBackground cannot take
        task.executeOnExecutor(executor, (Object[]) null);
    }

    public void addTask(AsyncTaskEx task) {
        execute(task);
    }

    public synchronized void cancelAll(boolean mayInterruptIfRunning) {
        for (AsyncTaskEx task : tasks) {
            task.cancel(mayInterruptIfRunning);
        }
        tasks.clear();
    }
}
