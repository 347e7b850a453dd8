/*
 * Loads a theme and builds a street map renderable over a feature database taken from the theme's
 * map section. It renders once at 300 by 300 into a debug render engine. start runs the whole
 * sequence: loader and locator, database init, renderable setup, target box on the renderable's
 * own transformation, render, then dispose. After dispose it sleeps timeout milliseconds before
 * printing done.
 */
package com.galrodor.map.geomap.test;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.debug.RenderEngineDebug;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class TestRendering {
	/**
	 * Milliseconds that start sleeps after dispose, before printing done.
	 */
	final long timeout = 2000;

	public void start(String theme) throws Exception {
		SDFLoader sdf_loader = new SDFLoader();
		// Default locators are appended before the theme lookup below, so that lookup sees them.
		sdf_loader.appendDefaultResourceLocators();
		StreamLocator locator = sdf_loader.getResourceLocator(theme);

		SDFNode props = sdf_loader.getSDFNode(theme);
		SDFNode map_props = props.getSDFNode("map");
		
		StreetMapRenderable map_renderable = new StreetMapRenderable();
		// the layers take the feature database when they are made, so it is set before init
		FeatureDatabase feature_database = new FeatureDatabase();
		feature_database.init(map_props, locator);
		map_renderable.setFeatureDatabase(feature_database);
		map_renderable.enableSynchronousLoad(true);
		map_renderable.init(map_props, locator);

		DrawPointTransformation transform = map_renderable.getTransformation();
		System.out.println("transform1: " + transform.toString());
		// The 300 by 300 target matches the render bounds given to the engine below; transform1
		// and transform2 show the transformation before and after.
		transform.setTargetBoundingBox(0, 0, 300, 300);
		System.out.println("transform2: " + transform.toString());
		System.out.println("transform3: " + transform.toString());
		
		RenderContext context = new RenderContext();
		RenderEngine engine = new RenderEngineDebug();
		engine.setRenderBounds(0, 0, 300, 300);
		
		map_renderable.render(context, engine);
		map_renderable.dispose();
		System.out.println("wait for " + timeout + "ms");
		Thread.sleep(timeout);
		System.out.println("done");
	}

	public static void main(String[] args) {
		try {
			// With no argument only a usage line is printed.
			if (args.length == 0) {
				Debug.output("Usage: java <OPTIONS> Test [THEME]");
			} else {
				String theme = args[0];
				
				TestRendering self = new TestRendering();
				self.start(theme);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
