/*
 * Contract for a reader of one EBMD file. The loader asks it for its bounding box, passes it
 * batches of load requests and disposes it at shutdown.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.sdf.Initializable;

public interface EBMDFileHandler extends Initializable {
	public EBMDFeatureLoaderBase getLoader();

	public EBMDConfig getConfig();

	public void getBoundingBox(BoundingBox bounding_box);

	public void handleRequests(FeatureLoadRequest[] requests) throws Exception;

	public void dispose();
}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
