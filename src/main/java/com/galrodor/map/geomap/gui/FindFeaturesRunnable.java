/*
 * Loads the features whose ids are stored in a Name and hands them to a listener via asyncExec.
 * run builds a load request meant to cover everything, limits the ids to maxNum, loads them into
 * the feature database and then looks up each id in every feature collection the database returns.
 * A Name without ids, or a limit of zero or less, yields an empty array, while an exception yields
 * null.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

class FindFeaturesRunnable implements Runnable
{
	private MapComponent mapComponent;
	private Name name;
	private int maxNum;
	private OnFeaturesListener listener;

	public FindFeaturesRunnable(MapComponent m, Name name, int maxNum, OnFeaturesListener l)
	{
		mapComponent = m;
		this.name = name;
		this.maxNum = maxNum;
		this.listener = l;
	}

	private void callListener(Feature[] result)
	{
		mapComponent.asyncExec(new OnFeaturesRunnable(listener, result));
	}

	@Override
	public void run()
	{
		// dummy request covering everything
		FeatureLoadRequest r = new FeatureLoadRequest();
		r.precision = 1E100;
		r.pixel_per_unit = 1E100;
		r.bounding_boxes = new BoundingRegion(-1E100, -1E100, 2E100, 2E100);

		FeatureLoadBlock block = new FeatureLoadBlock(r);
		if (name.ids != null && name.ids_num > 0)
		{
			// s is the smaller of maxNum and ids_num, and the first s ids are copied; for example,
			// 10 ids with maxNum 3 keep ids 0 to 2.
			int s;
			if (maxNum < name.ids_num)
				s = maxNum;
			else
				s = name.ids_num;
			// With maxNum of zero or less this delivers an empty result right away.
			if (s <= 0)
			{
				callListener(new Feature[0]);
				return;
			}
			long[] ids = new long[s];
			System.arraycopy(name.ids, 0, ids, 0, ids.length);
			block.object_ids = ids;
		}
		else
		{
			callListener(new Feature[0]);
			return;
		}

		try
		{
			FeatureDatabase db = mapComponent.getFeatureDatabase();
			db.load(block);
			ObjectEnumeration e = db.getFeatureCollections();
			ObjectBuffer buffer = new ObjectBuffer();

			while (true)
			{
				FeatureCollection fc = (FeatureCollection) e.nextObject();
				if (fc == null)
				{
					// A null collection ends the enumeration, so the buffered features are copied
					// into an array of exactly buffer.size entries.
					Feature[] result = new Feature[buffer.size];

					for (int i = 0; i < buffer.size; i++)
						result[i] = (Feature) buffer.obj[i];
					callListener(result);
					return;
				}
				// Every id is looked up in every collection, so a feature found in two collections
				// is added twice.
				for (int j = 0; j < block.object_ids.length; j++)
				{
					Feature f = fc.getFeature(block.object_ids[j]);
					if (f != null)
						buffer.addObject(f);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			callListener(null);
		}
	}

	class OnFeaturesRunnable implements Runnable
	{
		OnFeaturesListener listener;
		Feature[] result;

		public OnFeaturesRunnable(OnFeaturesListener listener, Feature[] result)
		{
			this.listener = listener;
			this.result = result;
		}

		@Override
		public void run()
		{
			listener.onFeatures(result);
		}
	}
}
