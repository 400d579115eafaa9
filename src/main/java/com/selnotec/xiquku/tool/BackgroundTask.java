package com.selnotec.xiquku.tool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * 执行后台任务
 *
 * @param <Params>
 *            传入参数类型
 * @param <Progress>
 *            更新进度参数类型
 * @param <Result>
 *            返回结果参数类型
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    private static final int MESSAGE_START = 0;
    private static final int MESSAGE_RESULT = 1;
    private static final int MESSAGE_PROGRESS = 2;

    /**
     * Each instance owns a worker thread, started in the constructor. After a result arrives the
     * thread quits, so a later execute() on the same instance does nothing.
     */
    private HandlerThread workerThread = new HandlerThread("ThreadTask",
            Thread.MAX_PRIORITY);
    private WorkHandler workerHandler;
    private WorkHandler mainHandler;

    private Params[] params;
    private volatile boolean cancelled;

    public BackgroundTask() {
        // The thread must start first: getLooper() blocks until the looper exists.
        workerThread.start();

        workerHandler = new WorkHandler(workerThread.getLooper());
        // The main handler reuses the same switch, so result and progress callbacks run on the
        // main thread.
        mainHandler = new WorkHandler(Looper.getMainLooper());
    }

    /**
     * 后台线程运行函数<br/>
     * <br/>
     * 注：该函数为耗时操作，请不要在该函数里直接操作UI。
     *
     * @param params
     *            传入参数
     * @return 执行后的结果
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * 更新界面<br/>
     * <br/>
     * 调用 publishProgress 触发该函数
     *
     * @param values
     *            执行参数
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * 执行结果函数
     *
     * @param result
     *            执行结果
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * 执行前准备函数<br/>
     * <br/>
     * 注：该函数在本线程内运行
     */
    protected void onPreExecute() {
    }

    /**
     * 取消函数
     */
    protected void onCancelled() {
    }

    /**
     * 取消本任务
     *
     * @param mayInterruptIfRunning
     */
    public final void cancel(boolean mayInterruptIfRunning) {
        // quit() drops pending messages and interrupt() sets the flag read by isCancelled(). A
        // running doInBackground keeps going unless it polls isCancelled(), but its result is
        // dropped: onPostExecute does not run. onCancelled runs on the calling thread.
        cancelled = true;
        if (workerThread.isInterrupted() == false) {
            try {
                workerThread.quit();
                workerThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        onCancelled();
    }

    /**
     * 执行本任务
     *
     * @param params
     *            传入参数
     */
    public void execute(Params... params) {
        this.params = params;
        // Runs on the calling thread before the start message is queued.
        onPreExecute();
        workerHandler.sendEmptyMessage(MESSAGE_START);
    }

    /**
     * 本任务是否已经被取消了
     *
     * @return true 已取消<br/>
     *         false 未被取消
     */
    public final boolean isCancelled() {
        return workerThread.isInterrupted();
    }

    /**
     * 调用该函数更新UI，自动执行onProgressUpdate函数<br/>
     * <br/>
     * 该函数可以在后台线程内直接调用
     *
     * @param values
     */
    protected final void publishProgress(Progress... values) {
        // Callable from the worker. onProgressUpdate is delivered on the main looper.
        mainHandler.obtainMessage(MESSAGE_PROGRESS, values).sendToTarget();
    }

    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START:
                    // doInBackground runs on the worker thread, and its return value is posted to
                    // the main thread.
                    mainHandler.obtainMessage(MESSAGE_RESULT,
                            doInBackground(params)).sendToTarget();
                    break;
                case MESSAGE_RESULT:
                    if (!cancelled) {
                        onPostExecute((Result) msg.obj);
                    }
                    workerThread.quit();
                    break;
                case MESSAGE_PROGRESS:
                    onProgressUpdate((Progress[]) msg.obj);
                    break;
            }
        }
    }
}
