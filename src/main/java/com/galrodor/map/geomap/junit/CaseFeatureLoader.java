/*
 * Exercises feature loaders by printing what they return. loadFeatures wraps a bounding region and
 * optional type patterns into a FeatureLoadBlock, attaches a receiving collection with
 * exportFeatures, runs load, detaches the receiver and prints every collected feature.
 * writeFeatures routes the same load into an SMDBuilder to produce a file. searchNames runs a name
 * query against a NameFeatureLoader, and the two test methods only configure an SMD file loader
 * and an EBMD loader under a shared data root and run that search.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.util.Vector;

import junit.framework.TestCase;

public class CaseFeatureLoader extends TestCase {

	public void writeFeatures(FeatureLoader loader, String filename)
			throws Exception {
		writeFeatures(loader, filename, null, null);
	}

	public void writeFeatures(FeatureLoader loader, String filename,
			BoundingRegion bb, String[] typecodes) throws Exception {

		// The builder is passed to loadFeatures as the receiver, so features go straight into the
		// file. startBuildup and finishBuildup must bracket the load.
		SMDBuilder builder = SMDBuilder.createSMDBuilder();
		builder.setPrecision(0.000001);

		builder.setFile(new File(filename));
		builder.startBuildup();

		loadFeatures(loader, builder, bb, typecodes);
		
		builder.finishBuildup(null);
	}

	public void loadFeatures(FeatureLoader loader) throws Exception {
		loadFeatures(loader, null, null, null);
	}
	
	public void loadFeatures(FeatureLoader loader, FeatureCollection receiver)
	throws Exception {
		loadFeatures(loader, receiver, null, null);
	}
	
	public void loadFeatures(FeatureLoader loader, FeatureCollection receiver,
	BoundingRegion bb, String[] typecodes) throws Exception {

		if (receiver == null)
			receiver = new FeatureCollection(("test"));

		// load all features
		if (bb == null)
			bb = new BoundingRegion(-180, -90, 360, 180);

		FeatureLoadRequest request = new FeatureLoadRequest();
		request.bounding_boxes = bb;
		request.min_bb_height = 0;
		request.min_bb_width = 0;

		FeatureLoadBlock load_block = null;
		// With type codes, one request is made per code by copying the base request and setting
		// its type pattern; e.g. two codes give two requests over the same region. Without codes,
		// a single request is restricted to one fixed object id.
		if (typecodes != null) {
			FeatureLoadRequest[] requests = new FeatureLoadRequest[typecodes.length];
			for (int i = 0; i < typecodes.length; i++) {
				FeatureLoadRequest r = new FeatureLoadRequest(request);
				r.type_pattern = typecodes[i];
				requests[i] = r;
			}
			load_block = new FeatureLoadBlock(requests);
		} else {
			load_block = new FeatureLoadBlock(request);
			long[] ids = new long[1];
			ids[0] = (long) 11834504;
			load_block.object_ids = ids;
		}

		// The receiver is attached only while load runs, and passing null afterwards detaches it.
		loader.exportFeatures(receiver);
		loader.load(load_block);
		loader.exportFeatures(null);

		FeatureEnumeration features = receiver.getFeatures();
		Feature feature = null;
		// The loop ends when nextFeature returns null after the last feature.
		while ((feature = features.nextFeature()) != null) {
			System.out.println(feature);
		}
	}

	public void searchNames(NameFeatureLoader loader) throws Exception {
		String lookink_for = "/region=K";
		int max_names = 100;
		
		// One Name instance is reused: nextName overwrites it on each call and returns false when
		// no names remain. Only the first ids_num entries of ids are printed.
		Name name = new Name();
		
		NameTask name_task = new NameTask();
		name_task.path = lookink_for;
		name_task.maxNames = max_names;
		NameEnumeration names_enum = loader.getNames(name_task);

		System.out.println("look for '" + lookink_for + "'");
		while (names_enum.nextName(name)) {
			System.out.print(name.name);
			System.out.print(" : ");
			
			for (int i = 0; i < name.ids_num; i++) {
				System.out.print(name.ids[i] + " ");
			}
			System.out.println();
		}
	}
	
	public void testSMDFeatureLoader() throws Exception {
		SMDFeatureLoaderFile file_loader = new SMDFeatureLoaderFile();

		// The locator resolves paths in the config, such as smd/berlin.smd, relative to this root
		// directory.
		FileResourceLocator locator = new FileResourceLocator("../GeoMapData");

		SDFNode config = new SDFNode();
		config.put("file", "smd/berlin.smd");

		file_loader.init(config, locator);

		searchNames(file_loader);

		// dispose runs only after a normal return; an exception from init or searchNames skips it.
		file_loader.dispose();
	}

	public void testEBMDFeatureLoader() throws Exception {
		EBMDNativeGuidanceFeatureLoader ebmd_loader = new EBMDNativeGuidanceFeatureLoader(
				5 * 1024 * 1024);

		FileResourceLocator locator = new FileResourceLocator("../GeoMapData");

		SDFNode config = new SDFNode();

		config.put("dir", "ebmd/0.6");

		Vector file = new Vector();
		file.addElement("Teleatlas/Admin/Admin.ebmd");
		config.put("files", file);

		ebmd_loader.init(config, locator);

		searchNames(ebmd_loader);
		ebmd_loader.dispose();
	}
}
