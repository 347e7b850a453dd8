/*
 * Lists the load state of each feature loader in a feature database as stacked progress rows at
 * the top left, in screen coordinates. setFeatureDatabase moves this layer's listener registration
 * from the old database to the new one, and dispose passes null to drop it. paintTop clears the
 * engine matrix and resets the row position. It then walks the loader names, hands each existing
 * loader to paintNextLoader and restores the matrix.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.StreetMapLayerDatabase;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class LoadStatusLayer extends MapLayer implements StreetMapLayerDatabase, FeatureDatabaseListener {
	/**
	 * Holds the top edge for the next row, and resetPaint sets it back to 0 at the start of each
	 * paint.
	 */
	double current_pos_y = 0;

	RenderFont font = null;

	RenderColor text_color = null;

	RenderColor foreground_color = null;

	RenderColor background_color = null;

	FeatureDatabase feature_database = null;

	public LoadStatusLayer() {
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		this.font = SDFUtil.getFont(props, "font", new RenderFont("Arial", RenderFont.PLAIN, 10));

		this.text_color = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
		this.foreground_color = SDFUtil.getColor(props, "foregroundColor", null);
		this.background_color = SDFUtil.getColor(props, "backgroundColor", null);
	}

	public void dispose() {
		setFeatureDatabase(null);
		super.dispose();
	}

	public void setFeatureDatabase(FeatureDatabase database) {
		if (this.feature_database != null) {
			this.feature_database.removeFeatureDatabaseListener(this);
		}

		this.feature_database = database;

		if (this.feature_database != null) {
			this.feature_database.addFeatureDatabaseListener(this);
		}
	}

	public void paintTop(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		PerspectiveMatrix matrix = engine.getMatrix();
		engine.setMatrix(null);

		if (this.feature_database != null) {
			engine.setColor(RenderColor.BLACK);
			engine.setFont(this.font);

			resetPaint();
			// The enumeration signals its end by returning null.
			for (ObjectEnumeration it = this.feature_database.getFeatureLoaderNames(); true;) {
				String loader_name = (String) it.nextObject();
				if (loader_name == null)
					break;

				FeatureLoader feature_loader = this.feature_database.getFeatureLoader(loader_name);
				// A name with no loader is passed over and takes no row.
				if (feature_loader != null)
					paintNextLoader(engine, loader_name, feature_loader);
			}
		}
		engine.setMatrix(matrix);
	}

	protected void resetPaint() {
		this.current_pos_y = 0;
	}

	protected void paintNextLoader(RenderEngine engine, String name, FeatureLoader loader) {
		LoadStatus status = new LoadStatus();
		loader.getLoadStatus(status);

		// Idle loaders draw nothing and do not advance current_pos_y.
		if (status.load_state != LoadStatus.LOAD_STATE_IDLE) {
			double status_factor = status.load_progress;
			String text = status.load_text;

			double box_x = 2;
			double box_y = 2 + this.current_pos_y;
			double box_dx = 4 + engine.getFontWidth(text);
			double box_dy = 4 + engine.getFontAscent() + engine.getFontDescent();

			// The bar splits the box by load_progress. With box_dx 100 and progress 0.3, the
			// foreground covers 30 units from the left and the background covers the other 70. A
			// null color leaves its part undrawn.
			if (this.background_color != null && status_factor < 1) {
				engine.setColor(this.background_color);
				engine.renderFilledRectangle(2 + box_x + (box_dx * status_factor), 2 + box_y, box_dx
						* (1 - status_factor), box_dy);
			}

			if (this.foreground_color != null && status_factor > 0) {
				engine.setColor(this.foreground_color);
				engine.renderFilledRectangle(2 + box_x, 2 + box_y, box_dx * status_factor, box_dy);
			}

			engine.setColor(this.text_color);
			// The text baseline sits one font ascent below the padded box top.
			engine.renderString(text, 4 + box_x, engine.getFontAscent() + (4 + box_y));

			// Example: ascent 8 and descent 2 give box_dy 14. The first row has box_y 2, so
			// current_pos_y becomes 16 and the next row starts at 18, which leaves a 2 unit gap.
			this.current_pos_y = box_y + box_dy;
		}
	}

	public void handleFeatureDatabaseEvent(FeatureDatabaseEvent event) {
	}
}
