/*
 * Declares a way to run an AsyncTask with typed parameters.
 */
package com.obrino.library.zxing.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {
	public <T> void execute(AsyncTask<T, ?, ?> task, T... params);
}
