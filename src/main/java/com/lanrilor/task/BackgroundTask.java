/*
 * Base for work that runs a hook on a chosen handler's thread, does the main work on a named task
 * queue, then hands the result back to that handler. execute stores the arguments and submits this
 * object to TaskQueueManager. When the queue thread calls call, it takes the oldest stored
 * arguments, posts onPreExecute and waits for it, runs doInBackground, then posts onPostExecute.
 * The handler defaults to one on the main looper.
 */
package com.lanrilor.task;

import android.os.Handler;
import android.os.Looper;

import com.lanrilor.util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public abstract class BackgroundTask<Params, Progress, Result> implements Callable<Result> {
    private static final String logTag = BackgroundTask.class.getSimpleName();

    private final static Handler mainHandler;
    private static final Object[] emptyParams = new Object[0];
    /**
     * Each execute adds one array and each call takes one, so arguments pair with runs in
     * submission order.
     */
    private ConcurrentLinkedQueue<Params[]> paramQueue = new ConcurrentLinkedQueue<Params[]>();
    private final Handler handler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private final String queueName;

    public BackgroundTask(String queueName) {
        this(queueName, mainHandler);
    }

    public BackgroundTask(String queueName, Handler handler) {
        this.queueName = queueName;
        this.handler = handler;
    }


    protected abstract Result doInBackground(Params... paramsArray);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected boolean post(Runnable r) {
        return handler.post(r);
    }


    public TaskFuture<Result> execute(Params... paramsArray) {
        // A null varargs array is stored as an empty one.
        paramQueue.add(paramsArray == null ? (Params[]) emptyParams : paramsArray);
        return TaskQueueManager.getInstance().submit(queueName, this);
    }

    @Override
    public Result call() {
        Result result = null;
        final Params[] params = (Params[]) paramQueue.poll();

        // The latch holds the queue thread until onPreExecute has run on the handler's thread,
        // even if it throws.
        final CountDownLatch latch = new CountDownLatch(1);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    onPreExecute();
                } finally {
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
            result = doInBackground(params);
            final Result value = result;
            post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(value);
                }
            });
        } catch (InterruptedException e) {
            // Interruption while waiting skips doInBackground and onPostExecute, and call returns
            // null.
            Logger.info(logTag, "not executing onPostExecute due to thread interrupt");
        }
        return result;
    }
}
