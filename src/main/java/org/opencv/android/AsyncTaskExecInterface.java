package org.opencv.android;

import android.os.AsyncTask;

/**
 * Abstraction over starting an AsyncTask; the implementation decides how the task is run with the
 * given params.
 */
public interface AsyncTaskExecInterface {

    /**
     * Analog method to <a
     * href=https://developer.android.com/reference/android/os/AsyncTask.html#execute(Params...)>this</a>
     *
     * @param task
     *          Any object, extending AsyncTask
     * @param params
     *          Array of arguments, passed to task
     *
     * @see <a
     * href=https://developer.android.com/reference/android/os/AsyncTask.html#execute(Params...)>AsyncTask.execute
     * method</a>
     */
    <T> void execute(AsyncTask<T, ?, ?> task, T... params);
}
