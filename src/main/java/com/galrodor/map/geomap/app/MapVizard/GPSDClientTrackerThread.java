/*
 * Keeps up to trail_length recent fix positions as a polyline in track_points and recentres the
 * map when the newest point leaves the central tolerance area. The inner renderable draws that
 * trail in red, with a dot at the newest point. track_points is locked on its own monitor because
 * this thread appends to it while rendering reads it. Map changes are queued through asyncExec.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

class GPSDClientTrackerThread extends GPSDClientThread
{
	MapComponent map_component;
	double map_position_tolerance = 0.8;
	boolean smooth_map_motion = true;
	int trail_length = 100;
	DoubleGeometry track_points = new DoubleGeometry();
	GPSDTrackerRenderable tracker_renderable = null;

	public GPSDClientTrackerThread(String host, int port)
	{
		super(host, port, null, true);

		setName("GPSDClientTrackerThread");

		tracker_renderable = new GPSDTrackerRenderable(this);
	}

	/**
	 * Example: tolerance 0.8 and a box 1000 wide give a 100 margin per side, so x must lie within
	 * bb.x+100 to bb.x+900. A failed transform counts as outside.
	 */
	protected boolean inMapPositionTolerance(DrawPointTransformation dpt, double x, double y)
	{
		boolean status = true;

		DoublePoint tmp = new DoublePoint(x, y);
		if (!dpt.transform(tmp))
			status = false;
		else
		{
			BoundingBox bb = dpt.getTargetBoundingBox();
			double margix_x = bb.dx * (1.0 - map_position_tolerance) / 2.0;
			double margix_y = bb.dy * (1.0 - map_position_tolerance) / 2.0;
			double min_x = bb.x + margix_x;
			double min_y = bb.y + margix_y;
			double max_x = bb.x + bb.dx - margix_x;
			double max_y = bb.y + bb.dy - margix_y;
			if (min_x <= tmp.x && min_y <= tmp.y && tmp.x <= max_x && tmp.y <= max_y)
				status = true;
			else
				status = false;
		}

		return status;
	}

	protected void updateMapPosition(final double x, final double y)
	{
		// Runs later through asyncExec, reading the transformation at that time rather than now.
		map_component.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				DrawPointTransformation dpt = map_component.getMapNavigator().getTransformation();
				if (!inMapPositionTolerance(dpt, x, y))
				{
					dpt.setPosition(x, y);
					// Below 0.05 tolerance nearly every fix recentres, so the map jumps instead of
					// animating.
					if (!smooth_map_motion || map_position_tolerance < 0.05)
						map_component.getMapNavigator().setTransformation(dpt);
					else
						map_component.getMapNavigator().animateTransformation(dpt);
				}
				else
				{
					// map stays in place, only the trail needs repainting
					tracker_renderable.requestRendering();
				}
			}
		});
	}

	@Override
	protected void appendTrackPoint(GPSLocation position)
	{
		boolean update_location = false;

		Location loc = position.toLocation();

		synchronized (track_points)
		{
			// The first point starts a line. Later points are added only when the position
			// changed, so repeated fixes neither grow the trail nor move the map.
			if (track_points.size == 0)
			{
				track_points.newLine(loc.posX, loc.posY);
				update_location = true;
			}
			else
			{
				double last_x = track_points.x[track_points.size - 1];
				double last_y = track_points.y[track_points.size - 1];
				if (last_x != loc.posX || last_y != loc.posY)
				{
					track_points.addLinearCurve(loc.posX, loc.posY);
					update_location = true;
				}
			}
			// At most one point is added per call, so removing one keeps the size at trail_length.
			if (track_points.size > trail_length)
			{
				track_points.removePoint(0);
				track_points.types[0] = DoubleGeometry.TYPE_LINE;
			}
		}

		// Called after leaving the lock, so the queued map update does not hold track_points.
		if (update_location)
			updateMapPosition(loc.posX, loc.posY);
	}

	@Override
	public void quit()
	{
		// The overlay is removed before the flags are set, so the trail stops being drawn even
		// while the socket is still closing.
		map_component.removeOverlayRenderable(tracker_renderable);
		super.quit();
	}

	class GPSDTrackerRenderable extends Renderable
	{
		GPSDClientTrackerThread trackerThread = null;

		GPSDTrackerRenderable(GPSDClientTrackerThread trackerThread)
		{
			super();
			this.trackerThread = trackerThread;
		}

		/**
		 * Transforms under the lock into a pooled geometry and draws outside it. The geometry is
		 * recycled in both branches, and the dot is 4 by 4 centred on the last point.
		 */
		@Override
		protected void render(RenderContext dev, RenderEngine engine)
		{
			DoubleGeometry tp = trackerThread.track_points;
			DoubleGeometry tmp = DoubleGeometry.allocate();
			DrawPointTransformation dpt = map_component.getMapNavigator().getTransformation();
			synchronized (tp)
			{
				dpt.transformGeometry(tp, tmp);
			}

			if (tmp.size == 0)
				tmp.recycle();
			else
			{
				engine.setColor(RenderColor.RED);
				engine.setPolylineWidth(1.0);
				engine.renderGeometry(tmp);

				double x = tmp.x[tmp.size - 1];
				double y = tmp.y[tmp.size - 1];
				engine.renderFilledEllipse(x - 2.0, y - 2.0, 4.0, 4.0);
				tmp.recycle();
			}
		}
	};
}
