/*
 * A base class whose hooks are empty; each dispatch call, from any thread, is moved to the main
 * looper, where data is stored before onSucceeded, and onFinished always follows success or
 * failure.
 */
package com.valdano.android.clientless.data;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the result of an asynchronous call. Users override the hooks; services and managers
 * call the dispatch methods, which deliver on the main thread (at once when called there), since
 * results arrive on OkHttp's threads and the listeners' Bus takes calls on the main thread only.
 */
public class AsyncDataHandler
{
	/**
	 * The last value handed to dispatchSuccessAndFinished.
	 */
	public Object data;

	public void onStarted()
	{
	}

	public void onSucceeded(Object data)
	{
	}

	public void onFailed(Throwable error)
	{
	}

	public void onFinished()
	{
	}

	public void dispatchStarted()
	{
		onMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				onStarted();
			}
		});
	}

	public void dispatchSuccessAndFinished(final Object value)
	{
		onMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Stored before the hooks run, so onSucceeded and onFinished can already read
				// data.
				data = value;
				onSucceeded(value);
				onFinished();
			}
		});
	}

	public void dispatchErrorAndFinished(final Throwable error)
	{
		onMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				onFailed(error);
				onFinished();
			}
		});
	}

	private static void onMainThread(Runnable runnable)
	{
		// On the main thread the hooks run synchronously inside the dispatch call; on any other
		// thread they run later, after the caller has returned.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			runnable.run();
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
