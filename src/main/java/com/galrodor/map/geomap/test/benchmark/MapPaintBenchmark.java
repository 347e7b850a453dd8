/*
 * Times repeated loading and updating of a map component built from the theme named by args[0],
 * with any further arguments prepended as resource paths. The constructor does all setup, so
 * construction fails if the theme cannot be read. run then performs count load and
 * performMapUpdate pairs and stops at the first exception.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class MapPaintBenchmark extends BasicBenchmark {

	RenderContext render_context = new RenderContext();
	MapComponent map_component = null;
	
	public MapPaintBenchmark(String[] args, int count) throws Exception {
		super("paint benchmark - " + args[0], count);
		initMapComponent(args);
	}

	public void initMapComponent(String[] args) throws Exception {
		String theme = args[0];

		SDFLoader sdf_loader = new SDFLoader();
		// Each later path is prepended, so the last argument ends up in front.
		for (int i = 1; i < args.length; ++i) {
			sdf_loader.prependResourcePath(args[i]);
		}

		StreamLocator locator = sdf_loader.getResourceLocator(theme);
		SDFNode props = sdf_loader.getSDFNode(theme);

		// we are only interested in the internal drawing performance,
		// so we switch to empty render engine
		props.put("map.renderEngine.type", "empty");

		map_component = new MapComponent();
		map_component.init(props, locator);
		// These flags are set after init, on the renderable that init created, so run drives every
		// load itself through load.
		map_component.getMapRenderable().enableSynchronousLoad(true);
		map_component.getMapRenderable().enableAutoLoad(false);
	}
	
	public void run() {
		try {
			for (int i = 0; i < count; i++) {
				map_component.load();
				map_component.performMapUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
