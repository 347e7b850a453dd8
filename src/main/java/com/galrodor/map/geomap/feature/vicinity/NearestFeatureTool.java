package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**
 * Reuses one transform across calls, so a single instance must not serve concurrent queries.
 */
public class NearestFeatureTool
{
	// ------------------------------------------------------------------------------------
	// DECLARATIONS

	LinearPointTransformation transform = new LinearPointTransformation();

	FeatureDatabase database = null;

	// ---------------------------------------------------------------------------------------
	// CONSTRUCTOR

	public NearestFeatureTool(FeatureDatabase database)
	{
		this.database = database;
	}

	// ---------------------------------------------------------------------------------------
	// GET THE NEAREST FEATURES

	public void getNearestFeatures(double x, double y, double max_dist, NearestFeatureRecord records[])
		throws Exception
	{
		transform.setPosition(x, y);
		// The query point becomes the centre of a 2*max_dist square, which is why the tests below
		// use (max_dist, max_dist).
		transform.setTargetBoundingBox(0, 0, 2*max_dist, 2*max_dist);
		transform.setMetricScale(1);
		transform.setCachedGeometry(new DoubleGeometry());
		transform.setClippingEngine(new BBClippingEngine());
		BoundingRegion bb = transform.getSourceBoundingBoxes();

		// 1. collect all feature loader requests
		// -> this prepares the feature database for the feature retrieval
		ObjectBuffer buffer = new ObjectBuffer();
		// Requests are appended record by record, one per typecode, in that order. The
		// group_offset slicing in step 3 depends on this layout.
		for (int i=0;i<records.length;i++)
		{
			String typecodes[] = records[i].typecodes;
			for (int t=0;t<typecodes.length;t++)
			{
				String typecode = typecodes[t];
				FeatureLoadRequest request = new FeatureLoadRequest();
				request.bounding_boxes = bb;
				request.type_pattern = typecode;
				buffer.addObject(request);
			}
		}
		// A record with an empty typecodes array adds no requests and takes no selectors below.
		FeatureLoadRequest request_array[] = new FeatureLoadRequest[buffer.size];
		for (int i=0;i<request_array.length;i++)
			request_array[i] = (FeatureLoadRequest)buffer.obj[i];

		// 2. do the feature loading
		// -> collect all requests in a single block
		FeatureLoadBlock block = new FeatureLoadBlock(request_array);
		database.load(block);

		// 3. give all feature to each record
		DoubleGeometry geo = new DoubleGeometry();
		int group_offset = 0;
		for (int i=0;i<records.length;i++)
		{
			NearestFeatureRecord record = records[i];
			int group_size = record.typecodes.length;
			FeatureSelector selectors[] = new FeatureSelector[group_size];
			for (int n=0;n<group_size;n++)
				selectors[n] = request_array[group_offset+n];

			// Only this record's own requests are passed as selectors, so a record sees only
			// features of its typecodes.
			database.getFeatures(selectors, buffer);

			for (int f=0;f<buffer.size;f++)
			{
				Feature feature = (Feature)buffer.obj[f];

				// 1. transform the feature into geometry space
				transform.transformShape(feature.shape, geo);

				// 2. check if inside the area or outside with the given distance
				if (GeometryUtils.isInsideGeometryPolygon(geo, max_dist, max_dist))
				{
					// 2.1 inside : the distance is zero
					addFeature(record, feature, 0);
				}
				else
				{
					// 2.2 check the precise distance
					double dist = GeometryUtils.getGeometryDistance(geo, max_dist, max_dist);
					// Features beyond max_dist are dropped. A distance of exactly max_dist is
					// kept.
					if (dist<=max_dist)
						addFeature(record, feature, dist);
				}
			}

			group_offset += group_size;
		}
	}

	// ---------------------------------------------------------------------------------
	// ADD A FEATURE TO THE LIST

	protected void addFeature(NearestFeatureRecord record, Feature feature, double distance)
	{
		// Keeps the record's arrays sorted by ascending distance, holding at most distances.length
		// entries.
		int result_num = record.result_num;
		Feature features[] = record.feature;
		double distances[] = record.distance;

		// 1. find correct position
		int index = 0;
		// The loop stops after any equal distances, so ties keep insertion order.
		for (index=0;
			index<result_num && distances[index]<=distance;
			index++)
		{
			// FIXME : should test if it is the same feature (use identifiers)
			//         if yes return the best position between both !
		}
		// The new distance is worse than every stored one and the list is full, so the feature is
		// dropped. A capacity of 0 always ends here.
		if (index>=distances.length)
			return;

		// 2. make space
		if (result_num==distances.length) result_num--;
		for (int i=result_num-1;i>=index;i--)
		{
			distances[i+1] = distances[i];
			features[i+1] = features[i];
		}

		// 3. add the feature
		features[index] = feature;
		distances[index] = distance;
		record.result_num = result_num + 1;
	}
}
