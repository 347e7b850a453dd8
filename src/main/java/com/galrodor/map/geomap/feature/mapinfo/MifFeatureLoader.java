/*
 * Reads MapInfo .mif geometry files and their paired .mid attribute files, either plain or
 * gzipped. Each point, line, polyline or region becomes a Feature that carries one .mid row as its
 * properties. Each feature passes through a FeatureConverter and is written into a temporary SMD
 * file by an SMDBuilder. init collects the file list and sets up the converter. The first
 * exportFeatures call builds the SMD file and creates an SMDLoader over it, which handleRequests
 * and getBoundingBox then use; dispose releases that loader and removes the temporary file.
 */
package com.galrodor.map.geomap.feature.mapinfo;

import com.galrodor.csv.CSVReader;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.MapCacheHelper;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.NanoStopWatch;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * The mif loader reads map files in Mapinfo format and converts them into a
 * temporary smd file, from which the features are then loaded.
 */

public class MifFeatureLoader extends WorkerThreadFeatureLoader
{
	/**
	 * Used both to pick files from a directory and to derive each .mid path from its .mif path.
	 */
	public static final String MIF_SUFFIX = ".mif";
	public static final String MID_SUFFIX = ".mid";
	public static final String GZ_SUFFIX = ".gz";

	/**
	 * Keywords are compared case-insensitively with the first token of each .mif line.
	 */
	public static final String MIF_VERSION = "version";
	public static final String MIF_CHARSET = "charset";
	public static final String MIF_DELIMITER = "delimiter";
	public static final String MIF_COORDSYS = "coordsys";
	public static final String MIF_COLUMNS = "columns";
	public static final String MIF_DATA = "data";
	public static final String MIF_POINT = "point";
	public static final String MIF_LINE = "line";
	public static final String MIF_PLINE = "pline";
	public static final String MIF_REGION = "region";
	public static final String MIF_MULTIPLE = "multiple";
	public static final String MIF_CENTER = "center";
	public static final String MIF_SYMBOL = "symbol";
	public static final String MIF_PEN = "pen";
	public static final String MIF_BRUSH = "brush";

	/**
	 * Type codes set by geometry kind: points give a point, line and pline give a line, and region
	 * gives an area.
	 */
	public static final String TYPE_CODE_POINT = "generic-point";
	public static final String TYPE_CODE_LINE = "generic-line";
	public static final String TYPE_CODE_AREA = "generic-area";

	/**
	 * Base for relative file names and the root scanned when no file list is given; stays null
	 * without a directory property.
	 */
	File directory = null;
	/**
	 * Files to import, in the order load processes them.
	 */
	ObjectBuffer files = new ObjectBuffer();

	FeatureConverter converter = null;

// attributes concerning the smd buildup

	File smd_file = null;
	/**
	 * Created by initializeFeatures; request handling and bounding box queries depend on it being
	 * set.
	 */
	SMDLoader smd_loader = null;

	public MifFeatureLoader()
	{
	}

	public MifFeatureLoader(String id)
	{
		super(id);
		// Only this constructor marks the loader as able to export.
		export_possible = true;
	}

	/**
	 * Initializes the import process.
	 * The files are determined as follows:
	 * <ul>
	 *   <li>if a <strong>file</strong> and/or <strong>files</strong> are given, the importer takes
	 *   these files (relative to <strong>directory</strong>, if one is defined).
	 *   <li>otherwise the import takes all files in the <strong>directory</strong>.<br>
	 *   (The property <strong>recursive</strong> specifies if all subdirectories should be taken as well)
	 * </ul>
	 * The built-in feature converter is initialized from the same properties.
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		super.init(props, locator);

		// The locator is cast to FileLocator, so init needs a file-based locator whenever it
		// resolves a path.
		String dir = props.getString("directory", null);
		if (dir != null)
			directory = ((FileLocator)locator).getFile(dir);

// check if only a single file is given

		Vector file_vec = props.getVector("files", null);
		// A single file is appended after any listed files, e.g. files [a.mif] plus file b.mif
		// gives [a.mif, b.mif].
		String file = props.getString("file", null);
		if (file != null)
		{
			if (file_vec == null) file_vec = new Vector();
			file_vec.addElement(file);
		}

		if (file_vec != null)
		{
			for (int i = 0; i < file_vec.size(); i++)
			{
				String filename = (String)file_vec.elementAt(i);
				// Names are taken relative to directory when one is set, otherwise resolved
				// through the locator.
				if (directory != null) files.addObject(new File(directory, filename));
				else files.addObject(((FileLocator)locator).getFile(filename));
			}
		}

// check if we take the whole directory

		else
		{
			// appendSubFiles calls listFiles on directory, so this branch needs the directory
			// property.
			boolean recursive = props.getBoolean("recursive", false);
			appendSubFiles(directory, files, recursive);
		}

// initialize the feature converter

		converter = new FeatureConverter();
		converter.init(props, locator);
	}

	/**
	 * Only plain files whose names end in .mif or .mif.gz are collected. Without recursive,
	 * subdirectories are ignored.
	 */
	protected void appendSubFiles(File dir, ObjectBuffer files, boolean recursive)
	{
		// Suffix matching ignores case, so ROADS.MIF.GZ is collected as well as roads.mif.
		File[] subfiles = dir.listFiles();
		for (int i = 0; i < subfiles.length; i++)
		{
			File subfile = subfiles[i];
			if (subfile.isDirectory())
			{
				if (recursive) appendSubFiles(subfile, files, recursive);
			}
			else if (subfile.getName().toLowerCase().endsWith(MIF_SUFFIX) ||
					subfile.getName().toLowerCase().endsWith(MIF_SUFFIX + GZ_SUFFIX)) files.addObject(subfile);
		}
	}

	protected void initializeFeatures() throws Exception
	{
		smd_file = null;
		// The SMD file is rebuilt from scratch each time features are initialized.
		smd_file = MapCacheHelper.createTemporaryFile("generateSMD");

		SMDBuilder smd_builder = SMDBuilder.createSMDBuilder();
		smd_builder.setPrecision(0.000001);
		smd_builder.setFile(smd_file);
		// startBuildup must come before any addFeature, and finishBuildup only after every file is
		// loaded.
		smd_builder.startBuildup();

		if (smd_builder != null) {
			// Null entries are skipped; an exception from any load aborts the buildup and
			// propagates to exportFeatures.
			for (int i = 0; i < files.size; i++) {
				File file = (File) files.obj[i];
				if (file != null) {
					NanoStopWatch.start();
					load(file, smd_builder);
					NanoStopWatch.stop("imported '" + file.getName() + "'");
				}
			}
			smd_builder.finishBuildup(null);
		}

		// The loader reads the finished file and by default fills this loader's own collection.
		smd_loader = new SMDLoader(smd_file.getCanonicalPath(), new FileDataReader(smd_file));
		smd_loader.setTargetCollection(getFeatureCollection());
		smd_loader.setWorkerThreadFeatureLoader(this);
	}

	public boolean exportFeatures(FeatureCollection target_collection)
	{
		try
		{
			// The flag is set only after a successful build, so a failed build is tried again on
			// the next call.
			if (!features_initialized)
			{
				initializeFeatures();
				features_initialized = true;
			}

			// A null target restores the default collection; otherwise later loads go into the
			// given collection.
			if (target_collection != null) smd_loader.setTargetCollection(target_collection);
			else smd_loader.setTargetCollection(getFeatureCollection());
			return true;
		}
		catch (Exception e)
		{
			// Failures are printed and reported only through the false result.
			e.printStackTrace();
		}

		return false;
	}

	protected void load(File mif_file, SMDBuilder builder) throws Exception
	{

// find the name of the mid file

		String mifPath = mif_file.getPath();
		// Example: /maps/roads.MIF.gz loses .gz and sets gzipped, leaving base /maps/roads and mid
		// path /maps/roads.mid.gz.
		int mifPathLen = mifPath.length();
		int gzLen = GZ_SUFFIX.length();
		int mifLen = MIF_SUFFIX.length();
		boolean gzipped = false;
		if (!mif_file.exists())
			throw new Exception("file '" + mifPath + "' does not exist");
		if (mifPathLen < mifLen)
			throw new Exception("file name too short'" + mifPath + "'");
		if (GZ_SUFFIX.equalsIgnoreCase(mifPath.substring(mifPathLen - gzLen))) {
			mifPath = mifPath.substring(0, mifPathLen - gzLen);
			mifPathLen = mifPath.length();
			gzipped = true;
		}
		if (mifPathLen < mifLen)
			throw new Exception("file name too short'" + mifPath + "'");
		if (!MIF_SUFFIX.equalsIgnoreCase(mifPath.substring(mifPathLen - mifLen)))
			throw new Exception("wrong file suffix of file '" + mifPath + "'");
		String file_base = mifPath.substring(0, mifPathLen - mifLen);
		String midPath = file_base + MID_SUFFIX;
		if (gzipped)
			midPath = midPath + GZ_SUFFIX;

// open mif and mid streams

		InputStream mifIn = new FileInputStream(mif_file);
		InputStream midIn = null;
		LineNumberReader mifReader = null;
		CSVReader midReader = null;
		try {
		midIn = new FileInputStream(midPath);
		// Both files must share the same compression, because the gzip flag comes from the .mif
		// name alone.
		if (gzipped) {
			mifIn = new GZIPInputStream(mifIn);
			midIn = new GZIPInputStream(midIn);
		}
		mifReader = new LineNumberReader(new InputStreamReader(new BufferedInputStream(mifIn)));
		// The delimiter and header of this reader are set later, from the Delimiter and Columns
		// lines.
		midReader = new CSVReader(midIn, false);

// open streams and import

		SDFStringTokenizer tokenizer = new SDFStringTokenizer();
		String line;
		Shape shape;
		String[] attrNames = null;
		String typeCode = null;
		// The first token of each line picks the action; geometry commands read their coordinate
		// lines from the same reader, so the loop resumes after them.
		while ((line = mifReader.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0) continue;
			tokenizer.reset(line, " (),;");
			String firstToken = tokenizer.nextToken();
			// typeCode carries over between lines, but it is used only when this line produced a
			// shape.
			shape = null;
			if (firstToken.equalsIgnoreCase(MIF_POINT))
			{
				DoublePointShape point_shape = new DoublePointShape();
				point_shape.x = Double.parseDouble(tokenizer.nextToken());
				point_shape.y = Double.parseDouble(tokenizer.nextToken());
				shape = point_shape;
				typeCode = TYPE_CODE_POINT;
			}
			else if (firstToken.equalsIgnoreCase(MIF_LINE))
			{
				double x1 = Double.parseDouble(tokenizer.nextToken());
				double y1 = Double.parseDouble(tokenizer.nextToken());
				double x2 = Double.parseDouble(tokenizer.nextToken());
				double y2 = Double.parseDouble(tokenizer.nextToken());
				DoubleGeometryShape line_shape = new DoubleGeometryShape(100);
				line_shape.newLine(x1, y1);
				line_shape.addLinearCurve(x2, y2);
				shape = line_shape;
				typeCode = TYPE_CODE_LINE;
			}
			else if (firstToken.equalsIgnoreCase(MIF_PLINE))
			{
				DoubleGeometryShape line_shape = new DoubleGeometryShape(100);
				String nextToken = tokenizer.nextToken();
				// Pline Multiple n is followed by n sections. Each section is a point count line,
				// then one "x y" line per point, and each section starts a new line.
				if (nextToken.equalsIgnoreCase(MIF_MULTIPLE))
				{
					int numOfPlines = Integer.parseInt(tokenizer.nextToken());
					for (int lco = 0; lco < numOfPlines; lco++)
					{
						int numOfPoints = Integer.parseInt(mifReader.readLine().trim());
						for (int pco = 0; pco < numOfPoints; pco++)
						{
							tokenizer.reset(mifReader.readLine().trim(), " ");
							double x = Double.parseDouble(tokenizer.nextToken());
							double y = Double.parseDouble(tokenizer.nextToken());
							if (pco == 0)
								line_shape.newLine(x, y);
							else line_shape.addLinearCurve(x, y);
						}
					}
				}
				else
				{
					// A plain Pline n is followed directly by n coordinate lines forming one line.
					int numOfPoints = Integer.parseInt(nextToken);
					for (int pco = 0; pco < numOfPoints; pco++)
					{
						tokenizer.reset(mifReader.readLine().trim(), " ");
						double x = Double.parseDouble(tokenizer.nextToken());
						double y = Double.parseDouble(tokenizer.nextToken());
						if (pco == 0)
							line_shape.newLine(x, y);
						else line_shape.addLinearCurve(x, y);
					}
				}
				shape = line_shape;
				typeCode = TYPE_CODE_LINE;
			}
			else if (firstToken.equalsIgnoreCase(MIF_REGION))
			{
				DoubleGeometryShape area_shape = new DoubleGeometryShape(100);
				// Region n holds n polygons, each a point count line followed by coordinates. The
				// first polygon opens the area and later ones are added as area parts.
				int numOfParts = Integer.parseInt(tokenizer.nextToken());
				for (int co = 0; co < numOfParts; co++)
				{
					int numOfPoints = Integer.parseInt(mifReader.readLine().trim());
					for (int pco = 0; pco < numOfPoints; pco++)
					{
						tokenizer.reset(mifReader.readLine().trim(), " ");
						double x = Double.parseDouble(tokenizer.nextToken());
						double y = Double.parseDouble(tokenizer.nextToken());
						if (pco == 0) {
							if (co == 0)
								area_shape.newArea(x, y);
							else area_shape.newAreaPart(x, y);
						}
						else area_shape.addLinearCurve(x, y);
					}
				}
				shape = area_shape;
				typeCode = TYPE_CODE_AREA;
			}
			else if (firstToken.equalsIgnoreCase(MIF_SYMBOL) ||
					firstToken.equalsIgnoreCase(MIF_PEN) ||
					firstToken.equalsIgnoreCase(MIF_BRUSH) ||
					firstToken.equalsIgnoreCase(MIF_CENTER) ||
					firstToken.equalsIgnoreCase(MIF_VERSION)) {
			} else if (firstToken.equalsIgnoreCase(MIF_DELIMITER)) {
				// The first character of the token that is not a quote becomes the .mid delimiter.
				// If the token has only quotes, the delimiter stays unchanged.
				String delimiter = tokenizer.nextToken();
				for (int co = 0; co < delimiter.length(); co++) {
					char ch = delimiter.charAt(co);
					if (ch != '\"' && ch != '\'') {
						midReader.setDelimiter(ch);
						break;
					}
				}
			}

// read the column names

			else if (firstToken.equalsIgnoreCase(MIF_COLUMNS)) {
				// The line is split again on spaces only and the keyword is skipped, so "Columns
				// 3" yields the count. The first word of each following line is a column name, and
				// the rest of that line is ignored.
				tokenizer.reset(line, " ");
				tokenizer.nextElement();
				int colNum = Integer.parseInt(tokenizer.nextToken());
				attrNames = new String[colNum];
				for (int co = 0; co < colNum; co++) {
					line = mifReader.readLine().trim();
					tokenizer.reset(line, " ");
					attrNames[co] = tokenizer.nextToken();
				}
				midReader.setHeader(attrNames);
			}

// ignore all these commands

			else if (firstToken.equalsIgnoreCase(MIF_CHARSET) ||
					firstToken.equalsIgnoreCase(MIF_COORDSYS) ||
					firstToken.equalsIgnoreCase(MIF_DATA)) {
			}
			else
			{
				// Unknown lines are logged with their line number and consume no .mid record.
				Debug.output("invalid line " + mifReader.getLineNumber() + ": " + line);
				continue;
			}
			// Each geometry object consumes exactly one .mid record, which keeps the nth object
			// matched with the nth row. attrNames must already be set by an earlier Columns line.
			if (shape != null && typeCode != null)
			{
				ArrayPropertySet properties = new ArrayPropertySet();
				midReader.nextRecord();
				for (int co = 0; co < attrNames.length; co++)
				{
					String attrValue = midReader.getData(co);
					properties.setProperty(attrNames[co], attrValue);
				}

				Feature feature = new Feature();
				feature.type = typeCode;
				feature.shape = shape;
				feature.properties = properties;

				if (converter != null)
				{
					// A feature the converter rejects is dropped and never reaches the SMD file.
					if (converter.convert(feature)) builder.addFeature(feature);
				}
				else builder.addFeature(feature);
			}
		}
		}
		finally
		{
			// Closing a reader also closes the stream it wraps; the raw streams are closed
			// directly only when no reader was built.
			if (midReader != null) midReader.close();
			else if (midIn != null) midIn.close();
			if (mifReader != null) mifReader.close();
			else mifIn.close();
		}
	}

	/**
	 * Cleanup all temporarily created files
	 */
	public void dispose()
	{
		// The loader is disposed before its file is deleted; the file is kept when a map cache
		// directory is set.
		if (smd_loader != null)
			smd_loader.dispose();
		if (map_cache_dir == null && smd_file != null)
			smd_file.delete();
		super.dispose();
	}

	protected void handleRequests(FeatureLoadBlock block) throws Exception
	{
		// Requests are served from the SMD file, so exportFeatures must have built it first.
		smd_loader.loadFeatures(block);
	}

	public boolean getBoundingBox(BoundingBox bounding_box_result)
	{
		// Returns false until the SMD file has been built; after that the loader fills in the box.
		if (!features_initialized) return false;
		smd_loader.getBoundingBox(bounding_box_result);
		return true;
	}
}
