/*
 * Base for background tasks that share one AtomicInteger of pending work: each finished task
 * decrements it on the main thread and passes the new count to counterChanged.
 */
package com.miradex.mynote.network;

import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class CounterAsyncTask extends AsyncTask<Void, Void, Void>{

	private final AtomicInteger workCounter;

	public CounterAsyncTask(AtomicInteger workCounter) {
		this.workCounter = workCounter;
	}

	@Override
	protected void onPostExecute(Void result) {
		int counter = workCounter.decrementAndGet();
		counterChanged(counter);
	}

	protected abstract void counterChanged(int counter);

}
