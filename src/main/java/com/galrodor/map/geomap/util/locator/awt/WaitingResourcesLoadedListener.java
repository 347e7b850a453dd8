/*
 * Turns the listener callback into a blocking wait: the flag starts false, resourcesLoaded sets it
 * true, and waitForLoadingDone blocks until then.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.thread.AsyncBoolean;

class WaitingResourcesLoadedListener extends AsyncBoolean implements ResourcesLoadedListener
{
	public WaitingResourcesLoadedListener()
	{
		super(false);
	}

	public void resourcesLoaded()
	{
		setValue(true);
	}

	public void waitForLoadingDone()
	{
		try
		{
			waitForValue(true);
		}
		catch(InterruptedException interex)
		{
			// On interrupt, it returns without the flag set and restores the thread's interrupt
			// status.
			interex.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
}
