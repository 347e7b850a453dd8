/*
 * Runs the map toolkit's command-line operations. One operation runs per call: converting feature
 * files into a single SMD file, rendering feature files to a raster image with a theme,
 * rasterizing an SVG into a square PNG, or elevation conversion handed to ElevationConverter.
 * Conversion and rendering both turn each source path into a FeatureLoader by its file suffix.
 * Conversion then streams the loaded features into an SMDBuilder, while rendering registers the
 * loaders with a map component that draws into an in-memory image. The shared instance has no
 * fields, so calls carry no state between them.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.csv.CSVFeatureLoader;
import com.galrodor.map.geomap.feature.ebmd.EBMDFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.CommandLineArgs;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

public class ShellCommands
{
	/**
	 * One shared instance behind the static entry point; the class declares no instance fields, so
	 * reusing it across calls leaks nothing between runs.
	 */
	final static ShellCommands SHELL_COMMANDS = new ShellCommands();
	
	/**
	 * Returns false when no command flag is set, letting the caller fall back to other handling.
	 */
	public static boolean runShellCommands(CommandLineArgs cmd_line) throws Exception
	{
		return SHELL_COMMANDS.run(cmd_line);
	}
	
	public boolean run(CommandLineArgs cmd_line) throws Exception
	{
		boolean ret = true;
		
		// Flags are tested in a fixed order and only the first match runs: with both convert and
		// render set, only convert runs.
		if (cmd_line.isParamSet("convert"))
		{
			convert(cmd_line);
		}
		else if (cmd_line.isParamSet("render"))
		{
			render(cmd_line);
		}
		else if (cmd_line.isParamSet("svg2png"))
		{
			svg2png(cmd_line);
		}
		else if (cmd_line.isParamSet("convert-elevation"))
		{
			convertElevation(cmd_line);
		}
		else ret = false;

		return ret;
	}
	
	/**
	 * Chooses a loader by case-sensitive file suffix, so "roads.EBMD" matches nothing and yields
	 * null; convert reports null, render skips it silently. The locator resolves relative
	 * resources against the working directory.
	 */
	protected FeatureLoader getFeatureLoader(String filename) throws Exception
	{
		FileResourceLocator locator = new FileResourceLocator(".");

		FeatureLoader loader = null;
	
		if (filename.endsWith(".ebmd") || filename.endsWith(".umap"))
		{
			// EBMD and SMD loaders are initialized from a minimal config node that holds only the
			// file entry.
			SDFNode node = new SDFNode();
			node.put("file", filename);
			
			EBMDFeatureLoader ebmd_loader = new EBMDFeatureLoader(filename);
			ebmd_loader.init(node, locator);
			
			loader = ebmd_loader;
		}
		else if (filename.endsWith(".smd"))
		{
			SDFNode node = new SDFNode();
			node.put("file", filename);

			SMDFeatureLoaderFile smd_loader = new SMDFeatureLoaderFile(filename);
			smd_loader.init(node, locator);
			
			loader = smd_loader;
		}
		else if (filename.endsWith(".csv") || filename.endsWith(".csv.gz"))
		{
			loader = new CSVFeatureLoader(new File(filename));
		}
		else if (filename.endsWith(".cfg") || filename.endsWith(".sdf"))
		{
			// A .cfg or .sdf source is not feature data but an SDF description of which loader to
			// build and how; the stream is closed in finally even when parsing throws.
			SDFParser parser = new SDFParser();
			FileInputStream in = new FileInputStream(filename);
			SDFNode  node;
			try
			{
				node = parser.parseStream(in);
			}
			finally
			{
				in.close();
			}
			
			// The mapping is filled with the default feature collection types so
			// SDFUtil.getInstance can turn the type named in the parsed node into a FeatureLoader
			// class.
			TypeToClassMapping mapping = new TypeToClassMapping();
			mapping.init(FeatureDatabase.DEFAULT_FEATURECOLLECTION_TYPES, null);

			loader = (FeatureLoader)SDFUtil.getInstance(node, locator, FeatureLoader.class, mapping);
		}
		
		return loader;
	}
	
	
	/**
	 * With typecodes, builds one request per type pattern from the base request, so typecodes
	 * {"a","b"} give a block of two requests sharing bounds and properties but differing in
	 * type_pattern. An empty array gives a block with no requests; null keeps the single base
	 * request.
	 */
	protected FeatureLoadBlock createFeatureLoadBlock(FeatureLoader loader, FeatureLoadRequest request, String[] typecodes)
	{
		if (typecodes != null)
		{
			FeatureLoadRequest[] requests = new FeatureLoadRequest[typecodes.length];
			for (int i=0; i<requests.length; i++)
			{
				requests[i] = new FeatureLoadRequest(request);
				requests[i].type_pattern = typecodes[i];
			}
			return new FeatureLoadBlock(requests);
		}
		else
		{
			return new FeatureLoadBlock(request);
		}
	}

	
	/**
	 * Sets up the conversion rules, builder and load request first, then feeds every source into
	 * one builder between startBuildup and finishBuildup, so all sources land in the one target
	 * file.
	 */
	public void convert(CommandLineArgs cmd_line) throws Exception
	{
		String[] files           = cmd_line.getParamValueArray("source");
		String   target          = cmd_line.getParamValue("target");
		String   version         = cmd_line.getParamValue("version");
		String   name_index      = cmd_line.getParamValue("name-index");
		
		String[] typecodes;
		if (cmd_line.isParamSet("include-type"))
		{
			typecodes  = cmd_line.getParamValueArray("include-type"); 
		}
		else typecodes = null;
		
		String[]  properties;
		if (cmd_line.isParamSet("include-property"))
		{
			properties = cmd_line.getParamValueArray("include-property");
		}
		else properties = null;
		
		// Defaults to 1e-6 when no precision option is given.
		double  precision        = cmd_line.getParamValueDouble("precision", 1e-6);

		SDFNode convRulesProps   = null;
		
		// Inline rules in convert-features take precedence; convert-features-file is read only
		// when the inline option is absent.
		String convString = cmd_line.getParamValue("convert-features");
		if (convString != null)
		{
			SDFParser parser = new SDFParser();
			convRulesProps = parser.parseString(convString);
		}
		else
		{
			String convStringFile = cmd_line.getParamValue("convert-features-file");
			if (convStringFile != null)
			{
				SDFParser parser = new SDFParser();
				FileInputStream in = new FileInputStream(convStringFile);
				try
				{
					convRulesProps = parser.parseStream(in, convStringFile);
				}
				finally
				{
					in.close();
				}
			}
		}
		
		FeatureConverter converter = null;
		if (convRulesProps != null)
		{
			converter = new FeatureConverter();
			converter.init(convRulesProps, null);
		}
		
		SMDBuilder builder;
		if (version != null)
			builder = SMDBuilder.createSMDBuilder(version);
		else
			builder = SMDBuilder.createSMDBuilder();
		
		builder.setPrecision(precision);
		builder.enableShapeSplitting(true);
		
		builder.setFile(new File(target));
		
		if (converter != null) builder.setFeatureConverter(converter);

		if (name_index != null)
		{
			SDFParser parser = new SDFParser();
			FileInputStream in = new FileInputStream(name_index);
			SDFNode config;
			try
			{
				config = parser.parseStream(in, name_index);
			}
			finally
			{
				in.close();
			}
			
			builder.setNameIndexConfig(config);
		}
		
		// The same typecodes later split the load request into one request per type, and the same
		// properties become the request's load_properties.
		builder.setTypecodeFilter(typecodes);
		builder.setPropertyFilter(properties);

		// Setup load request
		FeatureLoadRequest request = new FeatureLoadRequest();

		request.min_bb_height		= 0;
		request.min_bb_width		= 0;
		request.load_properties     = properties;
		
		// Converts corner form to origin plus extent: "10,20,30,50" gives a box at (10,20) that is
		// 20 wide and 30 high, used both to clip the builder output and to bound loading.
		String clip = cmd_line.getParamValue("clip"); // xmin,ymin,xmax,ymax
		if (clip != null)
		{
			SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
			
			tokenizer.reset(clip, ",");
			
			double xmin = Double.parseDouble(tokenizer.nextToken());
			double ymin = Double.parseDouble(tokenizer.nextToken());
			double xmax = Double.parseDouble(tokenizer.nextToken());
			double ymax = Double.parseDouble(tokenizer.nextToken());
			
			builder.setClippingArea(new BoundingBox(xmin, ymin, xmax-xmin, ymax-ymin));
			request.bounding_boxes = new BoundingRegion(xmin, ymin, xmax-xmin, ymax-ymin);
			
			SDFPool.returnSDFStringTokenizer(tokenizer);
		}
		else
		{
			// Without a clip, the request spans -1e100 to +1e100 on both axes, an extent of 2e100,
			// so any realistic coordinate lies inside.
			request.bounding_boxes = new BoundingRegion(-1e100, -1e100, 2e100, 2e100);
		}
		
		// Must precede every export into the builder; finishBuildup closes it after the last
		// source.
		builder.startBuildup();
		
		for (int i=0; i<files.length; i++)
		{
			String file = files[i];
			
			FeatureLoader loader = getFeatureLoader(file);
			
			if (loader == null)
				Debug.output("unknown file format for '"+file+"'");
			else
			{
				// The builder must be the export target before load runs, since loading pushes
				// features into it. Detaching with null and disposing afterwards keeps each
				// source's loader apart from the next.
				loader.exportFeatures(builder);

				FeatureLoadBlock block = createFeatureLoadBlock(loader, request, typecodes);
				loader.load(block);
				
				loader.exportFeatures(null);
				loader.dispose();
			}
		}
		
		builder.finishBuildup(null);
		
		Debug.output("conversion done");
	}

	
	/**
	 * Default locators come first, then an HTTP locator. Each path goes through
	 * prependResourcePath after ".": "config" when no resourcedir option is given, otherwise every
	 * resourcedir in command-line order.
	 */
	private SDFLoader initSDFLoader(CommandLineArgs cmd_line)
	{
		AWTSDFLoader sdf_loader = new AWTSDFLoader();
		
		sdf_loader.appendDefaultResourceLocators();

		AWTHttpResourceLocator locator = new AWTHttpResourceLocator();
		sdf_loader.appendResourceLocator(locator);
		
		sdf_loader.prependResourcePath(".");
		
		Enumeration resource_dirs = cmd_line.getParamValues("resourcedir");
		if (resource_dirs.hasMoreElements() == false)
			sdf_loader.prependResourcePath("config");
		else
		{
			while (resource_dirs.hasMoreElements())
				sdf_loader.prependResourcePath((String)resource_dirs.nextElement());
		}
		
		return sdf_loader;
	}
	

	/**
	 * Requires the map-area and image-size options. If map-area is absent, StringTokenizer is
	 * handed null and throws NullPointerException.
	 */
	public void render(CommandLineArgs cmd_line) throws Exception
	{
		String[] files          = cmd_line.getParamValueArray("source");
		String   target         = cmd_line.getParamValue("target");
		String   map_area       = cmd_line.getParamValue("map-area");
		String   image_size     = cmd_line.getParamValue("image-size");
		String   theme          = cmd_line.getParamValue("theme");

		StringTokenizer tokenizer = new StringTokenizer(map_area, ",");
		double xmin = Double.parseDouble(tokenizer.nextToken());
		double ymin = Double.parseDouble(tokenizer.nextToken());
		double xmax = Double.parseDouble(tokenizer.nextToken());
		double ymax = Double.parseDouble(tokenizer.nextToken());
		// For "0,0,100,50" the area is a box at (0,0), 100 wide and 50 high.
		BoundingBox bb = new BoundingBox(xmin, ymin, xmax-xmin, ymax-ymin);
		
		tokenizer   = new StringTokenizer(image_size, ",");
		int width   = Integer.parseInt(tokenizer.nextToken());
		int height  = Integer.parseInt(tokenizer.nextToken());
		
		MapComponentAWTGraphics map_component = new MapComponentAWTGraphics();
		
        SDFLoader sdf_loader = initSDFLoader(cmd_line);
        
        // The theme name is resolved to an SDF node through the loader's resource paths and
        // configures the map component.
        map_component.init(sdf_loader.getSDFNode(theme), sdf_loader.getDefaultResourceLocator());

        for (int i=0; i<files.length; i++)
		{
			String        file          = files[i];
			FeatureLoader feature_loader = getFeatureLoader(file);
            
            if (feature_loader != null)
            {
                map_component.getFeatureDatabase().addFeatureLoader(feature_loader);
            }
		}

		// Set look based on map area
		DrawPointTransformation transform = map_component.getMapRenderable().getTransformation();
		
		// Display area comes first; the optional magnification, detail and quality values, parsed
		// as doubles, then adjust the same transformation.
		transform.setDisplayArea(bb);
		
		if (cmd_line.isParamSet("magnification"))
			transform.setMagnification(Double.parseDouble(cmd_line.getParamValue("magnification")));

		if (cmd_line.isParamSet("detail"))
			transform.setDetail(Double.parseDouble(cmd_line.getParamValue("detail")));

		if (cmd_line.isParamSet("quality"))
			transform.setQuality(Double.parseDouble(cmd_line.getParamValue("quality")));
		
		// Setup RenderEngine to render into BufferedImage
		BufferedImage raster_image = new BufferedImage(width,
				  									   height,
												       BufferedImage.TYPE_INT_RGB);
		
		RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
		// The engine has to be attached before load and performMapUpdate, since the update draws
		// through it into the image's graphics.
		engine.setGraphics(raster_image.createGraphics(), width, height);
		
		map_component.setRenderEngine(engine);

		map_component.load();
		
		// Do render
		map_component.performMapUpdate();
		
		// The format comes from the target's extension only when the last dot follows the last
		// separator: "out/map.jpg" gives "jpg", while "out.d/map" keeps "png".
		String ext = "png";
		int idx = target.lastIndexOf('.');
		if (idx > Math.max(target.lastIndexOf('/'), target.lastIndexOf(File.separatorChar))) ext = target.substring(idx+1);
		
		ImageIO.write(raster_image, ext, new File(target));
	}

	
	public void svg2png(CommandLineArgs cmd_line) throws Exception
	{
		String source = cmd_line.getParamValue("source");
		String target = cmd_line.getParamValue("target");

		int    size   = cmd_line.getParamValueInteger("size");

		// A size by size image with alpha, so areas the SVG does not paint stay transparent.
		BufferedImage awt_image = new BufferedImage(size,
													size,
													BufferedImage.TYPE_4BYTE_ABGR);
		
		RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
		engine.setGraphics(awt_image.getGraphics(), size, size);
		
		FileResourceLocator locator = new FileResourceLocator(".");
		
		SVGImage svg_image = new SVGImage(locator, source);
		
		BoundingBox bb = svg_image.getBoundingBox();
		
        // Scales the longer side of the SVG box to the image size and shifts the shorter side by
        // half the leftover, in SVG units. For a 200x100 box and size 64: s=200, scale=0.32,
        // translate (0,50). When both extents are zero, scale becomes infinite.
        double s = (bb.dx > bb.dy) ? bb.dx : bb.dy;
        double scale = size/s;
		
		AffineMatrix matrix = new AffineMatrix();
        matrix.scale(scale, scale);
        matrix.translate((s-bb.dx)/2, (s-bb.dy)/2);
        
        svg_image.paint(engine, matrix);
        
		ImageIO.write(awt_image, "png", new File(target)); 
	}
	
	
	/**
	 * Hands the whole command line to a new ElevationConverter.
	 */
	public void convertElevation(CommandLineArgs cmd_line) throws Exception
	{
		ElevationConverter converter = new ElevationConverter();
		
		converter.convert(cmd_line);
	}
 
}
