package com.galrodor.map.geomap.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs runnables once after a delay on one background thread. The runnables run one after the
 * other on that thread, so they should hand longer work elsewhere.
 */
public class TimerThread
{
	static TimerThread default_timer = null;

	Timer timer = new Timer("TimerThread", true);
	/** The entries appended and not yet run or removed. */
	Vector pending = new Vector();

	/**
	 * @return the shared timer, created on first use and again after disposeDefaultTimer
	 */
	public static synchronized TimerThread defaultTimer()
	{
		if (default_timer == null)
		{
			default_timer = new TimerThread();
		}
		return default_timer;
	}

	/**
	 * Stops the shared timer; runnables still waiting on it never run.
	 */
	public static synchronized void disposeDefaultTimer()
	{
		if (default_timer != null)
		{
			default_timer.timer.cancel();
			default_timer = null;
		}
	}

	/**
	 * Runs the runnable once, delay milliseconds from now.
	 */
	public void append(long delay, Runnable runnable)
	{
		Entry entry = new Entry(runnable);
		pending.addElement(entry);
		timer.schedule(entry, delay);
	}

	/**
	 * Cancels every entry of the runnable that has not started yet.
	 */
	public void remove(Runnable runnable)
	{
		synchronized (pending)
		{
			for (int i = pending.size() - 1; i >= 0; i--)
			{
				Entry entry = (Entry)pending.elementAt(i);
				if (entry.runnable == runnable)
				{
					entry.cancel();
					pending.removeElementAt(i);
				}
			}
		}
	}

	class Entry extends TimerTask
	{
		Runnable runnable;

		Entry(Runnable runnable)
		{
			this.runnable = runnable;
		}

		public void run()
		{
			pending.removeElement(this);
			try
			{
				runnable.run();
			}
			catch (RuntimeException e)
			{
				// An exception leaving a TimerTask would end the timer thread for all others.
				e.printStackTrace();
			}
		}
	}
}
