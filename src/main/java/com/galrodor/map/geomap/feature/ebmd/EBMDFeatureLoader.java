/*
 * Builds one file handler for each EBMD file the loader serves. createFileHandlers gathers the
 * file names, either from the configured list or from the ".ebmd" entries of the configured
 * directory. It joins each name with that directory and passes the result to addFiles. addFiles
 * reads each file's header to choose a handler by format version, then initializes the handler and
 * registers it with the base class. A file that fails, or whose version is unsupported, is logged
 * and skipped.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.map.geomap.util.locator.FileLocator;

import java.io.File;
import java.util.Vector;

public class EBMDFeatureLoader extends EBMDFeatureLoaderBase {

	public EBMDFeatureLoader() {
	}

	public EBMDFeatureLoader(String name) {
		super(name);
	}

	public void createFileHandlers() {
		ebmdFileHandlers = new Vector();

		if (fileNames == null) {
			fileNames = new Vector();

			if (dirName == null) {
				Debug.error("no directory specified");
			} else {
			    // The locator given to init has to be a FileLocator here, or the cast throws
			    // ClassCastException.
			    File directory = ((FileLocator)locator).getFile(dirName);
				if (directory == null) {
				    Debug.error("directory '"+dirName+"' does not exist!");
				} else {
					String[] children = directory.list();
					if (children != null) {
						for (int i=0; i<children.length; i++) {
							String localFileName = children[i];
							if (localFileName.endsWith(".ebmd")) { 
								fileNames.addElement(localFileName);
							}
						}
					} 
				}
			}
		}

        // Entries from the directory listing are bare names, so dirName is put in front of them.
        // Explicitly listed names also get dirName in front whenever it is set.
        String full_filenames[] = new String[fileNames.size()];
		for (int co=0; co<fileNames.size(); co++) {
			String file_name = (String)fileNames.elementAt(co);

            File file = (dirName != null) ? 
            	new File(dirName, file_name) : new File(file_name);
            full_filenames[co] = file.getPath();
		}

		addFiles(full_filenames);
	}

	public void addFiles(String[] filenames) {
		for (int co=0; co<filenames.length; co++) {
			String fileName = filenames[co];

			if (fileName != null) {
                try {
                	BitReader reader = EBMDBitReaderFactory.get(locator, fileName);
                	EBMDConfig config = new EBMDConfig();
                	config.init(reader);
                	// config.init reads the header through the same reader. Rewinding to bit 0
                	// lets the handler read the file from its start.
                	reader.seekBit(0);

                	EBMDFileHandler handler;
					// Versions 0.4 and below share one handler, while 0.5 and 0.6 each have their
					// own. Any other version is logged and skipped.
					if ((config.majorVersion == 0) && (config.minorVersion <= 4)) {
						handler = new EBMDFileHandlerV04(this, fileName, reader);
					} else if ((config.majorVersion == 0) && (config.minorVersion == 5)) {
						handler = new EBMDFileHandlerV05(this, fileName, reader);
					} else if ((config.majorVersion == 0) && (config.minorVersion == 6)) {
						handler = new EBMDFileHandlerV06(this, fileName, reader);
					} else {
						Debug.error("No support of EBMD "+config.getVersion());
						continue;
					}
					handler.init(properties, locator);
                    addFileHandler(handler);
		      } catch (Exception e) {
			     Debug.error("could not initialize ebmd file handler for '"+fileName+"'");
			     e.printStackTrace();   
			  }
			}
		}
	}

}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
