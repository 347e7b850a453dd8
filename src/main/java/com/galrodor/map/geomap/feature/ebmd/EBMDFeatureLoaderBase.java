/*
 * Holds the shared state and request dispatch for EBMD loaders that run on a worker thread. init
 * copies the properties and reads the directory, the file names and the shape-compression flag.
 * The handler list is built lazily by checkInitialization, which calls the createFileHandlers
 * hook. Bounding-box queries and load requests are forwarded to each handler in list order.
 * Feature ids carry a per-map short id in their top 16 bits and the EBMD id in the low 48 bits.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Hashtable;
import java.util.Vector;

public class EBMDFeatureLoaderBase extends WorkerThreadFeatureLoader {
	SDFNode properties = null;
	String dirName = null;
	Vector fileNames = null;
	StreamLocator locator = null;
	Vector ebmdFileHandlers = null;
	/**
	 * The next id given to a map name not seen before. Ids are handed out from 0 in order of first
	 * lookup.
	 */
	short map_id_counter = 0;
	Hashtable map_name_to_id = new Hashtable();
	Hashtable map_id_to_name = new Hashtable();
	
	boolean compress_shapes = false;

	public EBMDFeatureLoaderBase() {
	}

	public EBMDFeatureLoaderBase(String name) {
		super(name);
        export_possible = true;
	}

	public void init(SDFNode argProps, StreamLocator argLocator)
			throws Exception {
		super.init(argProps, argLocator);

		properties = argProps.cloneSDFNode();
		locator = argLocator;
		dirName = properties.getString("dir", null);

		// "file" and "files" both append to fileNames. If neither is set, fileNames stays null,
		// which makes EBMDFeatureLoader scan dir instead.
		String filename = properties.getString("file", null);
		if (filename != null) {
			fileNames = new Vector();
			fileNames.addElement(filename);
		}

		Vector filename_vec = properties.getVector("files", null);
		if (filename_vec != null) {
			if (fileNames == null) {
				fileNames = new Vector();
			}

			for (int i = 0; i < filename_vec.size(); i++) {
				fileNames.addElement(filename_vec.elementAt(i));
			}
		}
		
		compress_shapes = argProps.getBoolean("compressShapes", false);
	}

	public boolean getBoundingBox(BoundingBox bb) {
		checkInitialization();

		// bb is cleared, then each handler's box is merged into it. With no handlers, bb stays
		// cleared and true is still returned.
		bb.clear();
		BoundingBox tmp_bb = new BoundingBox();
		int fileNum = ebmdFileHandlers.size();
		for (int fco = 0; fco < fileNum; fco++) {
			EBMDFileHandler ebmdFileHandler = (EBMDFileHandler) ebmdFileHandlers
					.elementAt(fco);

			ebmdFileHandler.getBoundingBox(tmp_bb);
			bb.addBoundingBox(tmp_bb);
		}

		return true;
	}

	public void checkInitialization() {
		if (ebmdFileHandlers == null) {
			createFileHandlers();
		}
	}

	/**
	 * Does nothing here. EBMDFeatureLoader fills ebmdFileHandlers by scanning the files.
	 */
	public void createFileHandlers() {
	}

	public void addFileHandler(EBMDFileHandler handler) {
		if (ebmdFileHandlers == null) {
			ebmdFileHandlers = new Vector();
		}

		ebmdFileHandlers.addElement(handler);
	}

	/**
	 * The same name always gets the same id. After 32768 distinct names the short counter wraps to
	 * negative values, which still fit the 16 bits used by getFeatureId.
	 */
	protected short getMapIdFromName(String map_name) {
		Short map_id = (Short)map_name_to_id.get(map_name);
		if (map_id == null) {
			map_id = new Short(map_id_counter);
			map_name_to_id.put(map_name, map_id);
			map_id_to_name.put(map_id, map_name);
			map_id_counter++;
		}
		
		return map_id.shortValue();
	}
	
	protected String getMapNameFromId(short map_id) {
		return (String)map_id_to_name.get(new Short(map_id));
	}
	
	public long getFeatureId(String map_name, long ebmd_id) {
		short map_id = getMapIdFromName(map_name);
		// Example: map id 3 and ebmd_id 0x1234 give 0x0003000000001234. The mask 0xFFFF stops a
		// negative short from sign-extending, and any EBMD id bits above 48 are dropped.
		return (((long)map_id & 0xFFFF) << 48) | 
			(ebmd_id & 0x0000FFFFFFFFFFFFL);  
	}

	public String getMapName(long feature_id) {
		// The unsigned shift moves the top 16 bits down, and the cast to short restores the exact
		// value stored by getMapIdFromName, including negative ids.
		short map_id = (short)(feature_id >>> 48);
		return getMapNameFromId(map_id);
	}

	public final static long getEbmdId(long feature_id) {
		return 0x0000FFFFFFFFFFFFL & feature_id;
	}
	
	/**
	 * An abort request stops the loop before the next handler starts. A failing handler is logged
	 * and skipped, and fireLoadingStep fires only after a handler succeeds.
	 */
	protected void handleRequests(FeatureLoadBlock block) throws Exception {
		checkInitialization();
		int fileNum = ebmdFileHandlers.size();
		if (fileNum == 0) {
			Debug.warning("no EBMD file available");
		} else {
			for (int fco = 0; fco < fileNum; fco++) {
				if (isAbortRequest()) break;
	
				EBMDFileHandler ebmdFileHandler = (EBMDFileHandler) ebmdFileHandlers
						.elementAt(fco);
	
				try {
					ebmdFileHandler.handleRequests(block.requests);
					fireLoadingStep();
				} catch (Exception e) {
					Debug.warning("ebmd handler "+ebmdFileHandler+
						" failed to handle load requests ("+e+")");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Nulling the list lets a later checkInitialization rebuild the handlers. The handlers and the
	 * copied properties are released before the worker base is disposed.
	 */
	public void dispose() {
		if (ebmdFileHandlers != null) {
			int fileNum = ebmdFileHandlers.size();
			for (int fco = 0; fco < fileNum; fco++) {
				EBMDFileHandler ebmdFileHandler = (EBMDFileHandler) ebmdFileHandlers
						.elementAt(fco);
				ebmdFileHandler.dispose();
			}

			ebmdFileHandlers.removeAllElements();
			ebmdFileHandlers = null;
		}

		if (properties != null) {
			properties.dispose();
			properties = null;
		}

		super.dispose();
	}
}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
