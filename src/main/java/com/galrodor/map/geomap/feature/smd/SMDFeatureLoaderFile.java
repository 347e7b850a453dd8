/*
 * Finds SMD files from a "file" or "directory" property, opens one SMDLoader per file, and writes
 * edited collections back to disk. init resolves the files and passes them to setSMDFiles, which
 * builds the loaders for setSMDLoaders. editSave later pairs the inherited loaders array with the
 * files field by index, rebuilds each file from its collection and swaps it in. Collections
 * created here get EditGrantVector.GRANT_ALL.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.DataReader;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;

public class SMDFeatureLoaderFile extends SMDFeatureLoader
{
	/**
	 * Set by init in loader order; editSave pairs files[i] with loaders[i].
	 */
	File[] files = null;

	public SMDFeatureLoaderFile()
	{
	}

	public SMDFeatureLoaderFile(String name)
	{
		super(name);
	}

	protected FeatureCollection createCollection(String name)
	{
		FeatureCollection result = super.createCollection(name);
		result.setEditGrants(EditGrantVector.GRANT_ALL);

		return result;
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		super.init(props, locator);

		FileLocator file_locator = (FileLocator) locator;

		String dir = props.getString("directory", null);
		File base_file;
		if(dir != null)
			base_file = file_locator.getFile(dir);
		else
			base_file = null;

		ObjectBuffer file_vec = new ObjectBuffer();

		// A "file" property wins over directory scanning; with "directory" also set, the file is
		// resolved inside that directory.
		String filename = props.getString("file", null);
		if(filename != null)
		{
			File file;

			if(base_file != null)
				file = new File(base_file, filename);
			else
				file = file_locator.getFile(filename);

			// Only the locator path can give null here; a File built from base_file never is null.
			if(file == null)
				throw new Exception("smd file '" + filename + "' not found");

			file_vec.addObject(file);
		}
		else if(dir == null)
			throw new Exception("no smd file or smd directory specified");
		else if(base_file == null)
			throw new Exception("smd file directory '" + dir + "' not found");
		else
		{
			boolean recursive = props.getBoolean("recursive", false);
			appendSubFiles(base_file, file_vec, recursive);
		}

		files = new File[file_vec.size];
		SMDLoader[] loaders = new SMDLoader[file_vec.size];
		for(int i = 0; i < loaders.length; i++)
			files[i] = (File) file_vec.obj[i];

		// Unreadable files are logged and skipped rather than failing init.
		setSMDFiles(files, true, true);
	}

	/**
	 * Depth-first walk; the ".smd" test is case-sensitive.
	 */
	protected void appendSubFiles(File dir, ObjectBuffer files, boolean recursive)
	{
		File[] subfiles = dir.listFiles();
		for(int i = 0; i < subfiles.length; i++)
		{
			File subfile = subfiles[i];
			if(subfile.isDirectory())
			{
				if(recursive)
					appendSubFiles(subfile, files, recursive);
			}
			else if(subfile.getName().endsWith(".smd"))
				files.addObject(subfile);
		}
	}

	public void setSMDFiles(File[] files, boolean single_collection, boolean ignore_exception) throws Exception
	{
		ObjectBuffer loaders = new ObjectBuffer();

		for(int i = 0; i < files.length; i++)
		{
			File file = files[i];
			
			try
			{
				DataReader reader = new FileDataReader(file);
	
				SMDLoader loader = new SMDLoader(file.getCanonicalPath(), reader);
				// The index is the position in the input array, so with three files and the second
				// failing, the loaders get 0 and 2.
				if(single_collection)	loader.setLoaderIndex(i);
	
				loaders.addObject(loader);
			}
			catch(Exception e)
			{
				if(!ignore_exception)
					throw e;

				Debug.error("Could not load smd file " + file.getPath(), e);
			}
		}

		SMDLoader[] loaders_array = new SMDLoader[loaders.size];
		for(int i = 0; i < loaders.size; i++)
			loaders_array[i] = (SMDLoader) loaders.obj[i];

		setSMDLoaders(loaders_array, single_collection);
	}

	public void setSMDFile(File file) throws Exception
	{
		DataReader reader = new FileDataReader(file);

		SMDLoader loader = new SMDLoader(file.getCanonicalPath(), reader);

		setSMDLoader(loader);
	}

	/**
	 * A failed rename does not stop the loop, but an exception while rebuilding a file ends the
	 * whole save.
	 */
	public void editSave() throws Exception
	{
		File failed = null;
		for(int i = 0; i < loaders.length; i++)
		{
			File file = files[i];

			String name = loaders[i].name;
			if(name == null)
				name = this.name;
			
			FeatureCollection collection = getCollection(name);

			SMDLoader original_loader = new SMDLoader(null, new FileDataReader(file));

			File new_file = new File(file.getAbsoluteFile() + ".new");

			try
			{
				CommitSMDBuilder new_builder = new CommitSMDBuilder(collection);

				new_builder.setFile(new_file);
				new_builder.startBuildup();

				FeatureLoadRequest request = new FeatureLoadRequest();
				// Far larger than any real coordinate, so the reread covers the whole file.
				request.bounding_boxes = new BoundingRegion(-1e100, -1e100, 2e100, 2e100);

				original_loader.setTargetCollection(new_builder);

				FeatureLoadBlock requestBlock = new FeatureLoadBlock(request);

				original_loader.loadFeatures(requestBlock);

				new_builder.finishBuildup();
			}
			finally
			{
				original_loader.dispose();
			}

			// Released before renaming so its reader no longer holds the file.
			loaders[i].dispose();
			loaders[i] = null;

			File old_file = new File(file.getAbsoluteFile() + ".old");
			// For a.smd: a.smd becomes a.smd.old, a.smd.new becomes a.smd, and a.smd.old is
			// deleted; if the second rename fails, a.smd.old is moved back.
			boolean replaced = file.renameTo(old_file);
			if(replaced && !new_file.renameTo(file))
			{
				old_file.renameTo(file);
				replaced = false;
			}
			if(replaced)
				old_file.delete();
			else
				failed = file;

			// Reopened whether the swap worked or not, so loaders is full again before
			// setSMDLoaders.
			DataReader reader = new FileDataReader(file);
			loaders[i] = new SMDLoader(file.getAbsolutePath(), reader);
		}

		setSMDLoaders(loaders);
		if(failed != null)
			throw new Exception("could not replace smd file " + failed.getPath());
	}

	public void clearUpTo(FeatureSelector[] argSelectors)
	{
		super.clearUpTo(argSelectors);
	}
}
