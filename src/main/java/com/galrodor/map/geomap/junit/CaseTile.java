/*
 * Shows how a TileStack filters a feature load request before and after that same request is
 * recorded as finished. It prints the original request, the result of filtering it against an
 * empty stack, and the result of filtering it again after addFinishedRequest. The two filtered
 * outputs can then be compared.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.TileStack;
import com.galrodor.map.geomap.geo.BoundingRegion;

import junit.framework.TestCase;

public class CaseTile extends TestCase {

	public void testTileStack() {
		TileStack tile_stack = new TileStack();
		
		FeatureLoadRequest request = new FeatureLoadRequest();
		request.bounding_boxes = new BoundingRegion(20.0, 20.0, 1.0, 1.0);
		request.pixel_per_unit = 500.0;
		request.precision = 500.0;
		request.min_bb_width = 0.01;
		request.min_bb_height = 0.01;
		System.out.println("*** ORIGINAL REQUEST ***\n" + request);
		
		FeatureLoadRequest filtered_request = tile_stack.filterRequest(request);
		// The original request, not the filtered one, is recorded as finished before the second
		// filterRequest call.
		tile_stack.addFinishedRequest(request);
		System.out.println("*** FILTERED REQUEST ***:\n" + filtered_request);
		filtered_request = tile_stack.filterRequest(request);
		System.out.println("*** 2ND FILTERED REQUEST ***:\n" + filtered_request);
	}
}
