/*
 * Reads at most task.maxNames names for a name task from the feature database and hands them to a
 * listener as an array via asyncExec.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

class FindNamesRunnable implements Runnable
{
	private MapComponent mapComponent;
	private NameTask task;
	private OnNamesListener listener;

	public FindNamesRunnable(MapComponent mapComponent,NameTask task,OnNamesListener listener)
	{
		this.mapComponent=mapComponent;
		this.task=task;
		this.listener=listener;
	}

	@Override
	public void run()
	{
		FeatureDatabase db = mapComponent.getFeatureDatabase();
		NameEnumeration e = db.getNameElements(task);
		
		ObjectBuffer buffer = new ObjectBuffer();
		// If maxNames is zero or less, the loop does not run and the listener receives an empty
		// array.
		for(int r=0;r<task.maxNames;r++)
		{
			// A new Name is created for each read, so every buffered entry is a separate object;
			// the loop stops early when nextName returns false, and that unfilled Name is
			// discarded.
			Name name = new Name();
			if(!e.nextName(name))break;
			buffer.addObject(name);
		}
		Name[] result = new Name[buffer.size];
		for(int i=0;i<buffer.size;i++)result[i]=(Name) buffer.obj[i];

		mapComponent.asyncExec(new OnNamesRunnable(listener,result));
	}
	
	class OnNamesRunnable implements Runnable
	{
		OnNamesListener listener;
		Name[] result;
		public OnNamesRunnable(OnNamesListener listener,Name[] result)
		{
			this.listener=listener;
			this.result=result;
		}
		@Override
		public void run()
		{
			listener.onNames(result);
		}
	}
}
