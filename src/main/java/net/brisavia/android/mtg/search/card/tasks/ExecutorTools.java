package net.brisavia.android.mtg.search.card.tasks;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Where applicable call `AsyncTask::executeOnExecutor` instead of `AsyncTask::execute` in order to benefit from increased 
 * thread pool size on 'Honeycomb' and up devices.
 */
public final class ExecutorTools {
    private ExecutorTools() {/*Do Nothing*/}
    
    /**
     * Calls execute (or executeOnExecuter based on version).
     * @param task - Task to be executed.
     * @param params - Parameters.
     * @return AsyncTask instance.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T, K, L> AsyncTask<T, K, L> execute(AsyncTask<T, K, L> task, T... params) {
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
        // used to let them run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task = task.execute(params);
        }
        return task;
    }
}
