/*
 * Draws a night sky as a map layer: it fills the target area with a sky color, works out the
 * viewer's local east, north and zenith directions from the time and the map position, then plots
 * bright stars and, if enabled, the moon above the horizon. init must run first, because it sets
 * the epoch offset and the Earth basis vectors that paint uses. paint then fills the per-frame
 * fields (center, sky size, local frame, earth position, viewer offset) that paintStars and
 * paintMoon read. Stars use an equal-area projection around the zenith, while the moon is placed
 * by a linear scale and drawn as a gray disc under a lit polygon.
 */
package com.galrodor.map.geomap.layout.street.top.skylayer;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SkyLayer extends MapLayer {

	/**
	 * Built with the construction instant; no shown code updates it, so every paint computes the
	 * sky for that instant.
	 */
	GregorianCalendar gcalendar = new GregorianCalendar();
	GregorianCalendar gCalendar2000 = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0);
	/**
	 * Set in init; subtracting it from a 1970-based millisecond time gives milliseconds since
	 * 2000-01-01 UTC.
	 */
	long J2000EpochMinus1970Epoch;

	int centerX, centerY, skySize;

	/**
	 * Earth's axes in the frame the planet positions use: x is fixed, z is tilted by
	 * earthRotationTilt about x, and y is z crossed with x.
	 */
	Cartesian earthBasisX, earthBasisY, earthBasisZ;

	Cartesian east, north, zenith;
	Cartesian earthPosition;
	Cartesian earthToViewer;
	static final int nsewMatrixXE = 0,
			nsewMatrixXN = 1,
			nsewMatrixYE = -1,
			nsewMatrixYN = 0;

	/**
	 * Tilt in radians, about 23.45 degrees; phase in radians; period in days per full turn.
	 */
	static final double earthRotationTilt = 0.4092797;
	static final double earthRotationPhase = -1.747;
	static final double earthRotationPeriod = 0.9972708;

	Planet earth = new Planet(
			"earth",
			1.0,
			365.256,
			1.00000011,
			0.01671022,
			00.00005,
			-11.26064,
			102.94719,
			100.46435,
			false,
			0.0, 0.0, 0.0, 0.0);

	long millisSince2000;
	double daysSince2000;

	boolean showStars, showMoon;
	long dstMillis;

	static final double sunMass = 333000.0;

	RenderColor skyColor;

	// stars at or above this magnitude are not drawn
	double optionDimmestMagnitude = 4.0;

	@Override
	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		// Milliseconds from the 1970 epoch to 2000-01-01 00:00 UTC, so
		// subtracting it gives milliseconds since 2000.
		gCalendar2000.setTimeZone(TimeZone.getTimeZone("UTC"));
		J2000EpochMinus1970Epoch = gCalendar2000.getTime().getTime();

		earthBasisX = Cartesian.xHat();
		earthBasisZ = new Cartesian(
				0.0,
				Math.sin(earthRotationTilt),
				Math.cos(earthRotationTilt)
				);
		earthBasisY = earthBasisZ.crossProduct(earthBasisX);

		// Defaults when a property is absent: black sky, stars shown, moon hidden.
		skyColor = SDFUtil.getColor(props, "skyColor", RenderColor.BLACK);
		showStars = props.getBoolean("showStars", true);
		showMoon = props.getBoolean("showMoon", false);
	}

	@Override
	public void paint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		DoublePoint center_point = transform.getCenterPoint();
		centerX = (int) center_point.x;
		centerY = (int) center_point.y;

		engine.setColor(skyColor);
		BoundingBox bb = transform.getTargetBoundingBox();
		engine.renderFilledRectangle(bb.x, bb.y, bb.dx, bb.dy);

		// Twice the larger side, so the horizon circle (radius skySize/2) reaches past the view;
		// an 800 by 600 target gives skySize 1600 and a horizon 800 px from center.
		skySize = (int) (Math.max(bb.dx, bb.dy) * 2.0);

		// Longitude is shifted by 180 and wrapped into (-180, 180]: an x of 10 becomes -170, and
		// -170 becomes 10.
		double latitude = -transform.getPosition().y;  // make zero zenith
		double longitude = transform.getPosition().x + 180.0;

		if (longitude > 180.0) {
			longitude -= 360.0;
		};

		longitude *= (Math.PI / 180.0);
		latitude *= (Math.PI / 180.0);

		dstMillis = 0;

		millisSince2000 = gcalendar.getTime().getTime() - J2000EpochMinus1970Epoch + dstMillis;
		// Fractional days, for example 36 hours after the epoch gives 1.5.
		daysSince2000 = new Long(millisSince2000).doubleValue() / (24.0 * 3600.0 * 1000.0);

			// earth's relationships were set up for this point on the equator
		////////////////////////////////////////////////////////////////
			// basis vector x points due South
			// basis vector y points due East
			// basis vector z points directly at the pole star

			// rotate 180 deg to look the scene in the +x direction (southward) and make
			// +y into +z, -x into +y. Now we can rotate vertically as well as horizontally.

		{
			double tEarthRot = daysSince2000;

			// One full turn per earthRotationPeriod days, offset by earthRotationPhase; at day 0
			// the phase is 1.747 rad.
			double phaseEarthRot = (tEarthRot / earthRotationPeriod) * 2.0 * Math.PI - earthRotationPhase;

			// The zenith of latitude 0, longitude 0 turns in the plane of basis x and y, around
			// the pole axis z; east and north complete a frame from it.
			Cartesian zenithAt0Lat0Lon = earthBasisX.scalarMult(Math.cos(phaseEarthRot)).plus(
					earthBasisY.scalarMult(Math.sin(phaseEarthRot)));
			Cartesian eastAt0Lat0Lon = earthBasisZ.crossProduct(zenithAt0Lat0Lon);
			Cartesian northAt0Lat0Lon = zenithAt0Lat0Lon.crossProduct(eastAt0Lat0Lon);

			// Rotating by longitude inside the equatorial plane leaves north unchanged, since
			// north there lies along the pole.
			Cartesian zenithAtEquator = zenithAt0Lat0Lon.scalarMult(Math.cos(longitude)).plus(
					eastAt0Lat0Lon.scalarMult(Math.sin(longitude)));
			Cartesian eastAtEquator = eastAt0Lat0Lon.scalarMult(Math.cos(longitude)).plus(
					zenithAt0Lat0Lon.scalarMult(-Math.sin(longitude)));
			Cartesian northAtEquator = northAt0Lat0Lon;

			// Tilting the zenith toward north by latitude keeps east fixed, and north is
			// recomputed so the three stay perpendicular.
			zenith = zenithAtEquator.scalarMult(Math.cos(latitude)).plus(
					northAtEquator.scalarMult(Math.sin(latitude)));
			east = eastAtEquator;
			north = zenith.crossProduct(east);
		}

		earthPosition = earth.position(daysSince2000, 0.000001, false);

		// The viewer offset from Earth's center shrinks as readonly_ppu grows: 0 gives 40e-6, 1
		// gives 20e-6; paintMoon subtracts it for the view from the surface.
		double viewerRad = 40.0e-6 / (1.0 + transform.readonly_ppu);
		this.earthToViewer = Cartesian.latLongToUnitVector(latitude, longitude).scalarMult(viewerRad);

		if (showStars) {
			paintStars(engine, transform);
		}

		if (showMoon) {
			paintMoon(engine, transform);
		}
	}

	public void paintStars(RenderEngine engine, DrawPointTransformation transform) {
		// The catalog arrays are indexed in parallel, so each index describes one star.
		for (int i = 0; i<BrightStarCatalog.mag.length; i++) {
			double ma = BrightStarCatalog.mag[i];

			// Written as a negated test so that a NaN magnitude is skipped as well as a dim one.
			if (!(ma < optionDimmestMagnitude)) {
				continue;
			}

			double ra = BrightStarCatalog.rightAscensionInRadians[i];
			double dec = BrightStarCatalog.declinationInRadians[i];

			double cd = Math.cos(dec);

			// Right ascension and declination become a unit vector in Earth's rotating-frame
			// basis.
			double earthBasisXComp = cd * Math.cos(ra);
			double earthBasisYComp = cd * Math.sin(ra);
			double earthBasisZComp = Math.sin(dec);

			Cartesian directionToStar = earthBasisX.scalarMult(earthBasisXComp).plus(
					earthBasisY.scalarMult(earthBasisYComp)).plus(
					earthBasisZ.scalarMult(earthBasisZComp));

			double zenithComp = directionToStar.dotProduct(zenith);

			// A positive zenith component means the star is above the horizon.
			if (zenithComp > 0.0) {
				double angleDownFromZenith = Math.acos(zenithComp);

					// use equal-area south polar projection (with local north as usual)
					// 1/2 the angle below the horizon gives distance from center
					// increase radius by factor sqrt(2) since 90 => 0 radius instead of 180 => 0 radius

				double xx = directionToStar.dotProduct(east);
				double yy = directionToStar.dotProduct(north);
				// The horizontal part has length sin(a), and is rescaled to sqrt(2)*sin(a/2); at a
				// = 90 degrees this is 1, and at 60 degrees 0.866 becomes 0.707.
				double rescaleForEqualAreaProj = 1.414214 * Math.sin(angleDownFromZenith/2.0) / Math.sqrt(xx*xx + yy*yy);
				xx = xx * rescaleForEqualAreaProj;
				yy = yy * rescaleForEqualAreaProj;

				// visible hemisphere now unit-circleish, okay to stretch it out to sky size

				xx = 0.5 * xx * skySize;
				yy = 0.5 * yy * skySize;

				double ee = xx;
				double nn = yy;

				// Screen y grows downward, so north is drawn up, and east is drawn to the left, as
				// when looking up at the sky.
				yy = centerY - (0*ee + 1*nn);
				xx = centerX + (-1*ee + 0*nn);

				drawDot(engine, magToDotColor(ma), xx, yy, magToDotDiam(ma));
			}
		}
	}

	private RenderColor magToDotColor(double mag) {
		// Magnitudes below 2.8 (brighter) are white, the rest gray.
		return (mag < 2.8 ? RenderColor.WHITE : RenderColor.GRAY);
	}

	private double magToDotDiam(double mag) {
		// Each lower threshold overrides the last: mag 3 gives 1, 2.0 gives 2, 1.0 gives 3, 0.0
		// gives 4, -1 gives 5.
		int d = 1;

		if (mag < 2.2) {
			d = 2;
		}
		if (mag < 1.4) {
			d = 3;
		}
		if (mag < 0.6) {
			d = 4;
		}
		if (mag < -0.2) {
			d = 5;
		}

		return d;
	}

	private void drawDot(RenderEngine engine, RenderColor c, double x, double y, double diam) {
		engine.setColor(c);
		// The bounding box is offset by half the diameter so the dot is centered on (x, y).
		engine.renderFilledEllipse(x - diam / 2.0, y - diam / 2.0, diam, diam);
	}

	RenderColor moonIlluminatedColor = RenderColor.WHITE;
	RenderColor moonUnilluminatedColor = RenderColor.GRAY;

	public void paintMoon(RenderEngine engine, DrawPointTransformation transform) {
		double moonN0 = 125.1228;
		double moonw0 = 318.0634;
		// The node angle falls and the perigee angle rises linearly per day, in degrees, before
		// they go into the moon's orbital elements.
		double moonN = moonN0 - 0.0529538083 * daysSince2000;
		double moonw = moonw0 + 0.1643573223 * daysSince2000;

		Planet moon = new Planet(
				"moon",
				0.0123,
				27.322,
				0.00256951900,
				0.0549,
				5.145,
				moonN,
				moonN + moonw,
				218.32,
				false, 0.0, 0.0, 0.0, 0.0);

		Cartesian earthToMoon = moon.position(daysSince2000, 0.000001, false);

		double moonRad = earthToMoon.magnitude();

		// acos(-z/r) - pi/2 equals asin(z/r), the latitude.
		double moonLat = Math.acos(-earthToMoon.z / moonRad) - Math.PI / 2.0;
		// atan only covers (-pi/2, pi/2), so a negative x adds pi and the result is wrapped into
		// [0, 2pi]: x=-1, y=1 gives -pi/4 + pi = 3pi/4.
		double moonLon = Math.atan(earthToMoon.y / earthToMoon.x);
		
		if (moonLon < -Math.PI / 2.0) {
			moonLon += Math.PI;
		}
		if (moonLon > Math.PI / 2.0) {
			moonLon -= Math.PI;
		}
		
		if (earthToMoon.x < 0.0) {
			moonLon += Math.PI;
		}

		if (moonLon < 0) {
			moonLon += 2*Math.PI;
		}
		if (moonLon > 2*Math.PI) {
			moonLon -= 2*Math.PI;
		}

		// The corrections come in degrees and are converted to radians; the vector is then rebuilt
		// at the same distance.
		moonLon += MoonPerturbations.moonLongitudeCorrectionDegrees(daysSince2000)*Math.PI/180.0;

		earthToMoon = Cartesian.latLongToUnitVector(moonLat + MoonPerturbations.moonLatitudeCorrectionDegrees(daysSince2000)*Math.PI/180.0, moonLon).scalarMult(moonRad);
		Cartesian viewerToMoon = earthToMoon.sub(earthToViewer);

		Cartesian moonPosition = earthToMoon.plus(earthPosition);

		// With readonly_ppu 1 the moon radius is about 7.16 px and rescaleSystem about 859.4.
		double moonSize = transform.readonly_ppu * 180.0 / Math.PI / 8.0;
		double rescaleSystem = transform.readonly_ppu * 15 * 180.0 / Math.PI;

		// moonPosition minus earthPosition is earthToMoon again, so this is the moon's direction
		// from Earth's center.
		Cartesian directionFromEarth = moonPosition.plus(earthPosition.scalarMult(-1.0)).makeUnitLength();

		if (directionFromEarth.dotProduct(zenith) > 0.0) {
			double xx = directionFromEarth.dotProduct(east);
			double yy = directionFromEarth.dotProduct(north);

			xx *= rescaleSystem;
			yy *= rescaleSystem;

			double ee = xx;
			double nn = yy;

			yy = centerY - (0*ee + 1*nn);
			xx = centerX + (-1*ee + 0*nn);

			double dotRadius = moonSize;

			/////////////////////////////////////////////////////////////////////////////////

			Cartesian moonVertex = viewerToMoon.crossProduct(moonPosition).makeUnitLength();
			Cartesian centerTerminator = moonPosition.crossProduct(moonVertex).makeUnitLength();

			if (centerTerminator.dotProduct(viewerToMoon) > 0.0) {
				centerTerminator = centerTerminator.scalarMult(-1.0);
			}

			// moonEdge lies across the line of sight and is flipped to point opposite
			// moonPosition, giving the side of the limb that forms the lit outline.
			Cartesian moonEdge = viewerToMoon.crossProduct(moonVertex).makeUnitLength();

			if (moonEdge.dotProduct(moonPosition) > 0.0) {
				moonEdge = moonEdge.scalarMult(-1.0);
			}

			// Sky-plane axes around the moon's line of sight, projected with the same mirror as
			// the stars so east is drawn to the left.
			Cartesian projOnSkyEast = north.crossProduct(viewerToMoon).makeUnitLength();
			Cartesian projOnSkyNorth = viewerToMoon.crossProduct(projOnSkyEast).makeUnitLength();

			DoubleGeometry poly = new DoubleGeometry();

			double theta, yp, xp;

			// With jj 19 each half-outline has 20 points over theta 0 to pi: the first runs along
			// the terminator, and the second returns along the limb, closing the shape.
			int j, jj = 19;

			for (j = 0; j<=jj; j++) {
				theta = Math.PI * j / (double)jj;
				Cartesian v = moonVertex.scalarMult(Math.cos(theta)).plus(centerTerminator.scalarMult(Math.sin(theta)));
				yp = 0*v.dotProduct(projOnSkyEast) + 1*v.dotProduct(projOnSkyNorth);
				yp = yp * dotRadius;
				xp = -1*v.dotProduct(projOnSkyEast) + 0*v.dotProduct(projOnSkyNorth);
				xp = xp * dotRadius;

				if (j == 0) {
					poly.newArea(xx + xp, yy + yp);
				} else {
					poly.addLinearCurve(xx + xp, yy + yp);
				}
			}

			for (j = 0; j<=jj; j++) {
				theta = Math.PI * j / (double)jj;

				Cartesian v = moonVertex.scalarMult(-Math.cos(theta)).plus(moonEdge.scalarMult(Math.sin(theta)));

				yp = 0*v.dotProduct(projOnSkyEast) + 1*v.dotProduct(projOnSkyNorth);
				yp = yp * dotRadius;
				xp = -1*v.dotProduct(projOnSkyEast) + 0*v.dotProduct(projOnSkyNorth);
				xp = xp * dotRadius;

				poly.addLinearCurve(xx + xp, yy + yp);
			}

			///////////////////////////////////////////////////////////////////////

			engine.setColor(moonUnilluminatedColor);
			engine.renderFilledEllipse(xx - dotRadius, yy - dotRadius, 2 * dotRadius, 2 * dotRadius);

			engine.setColor(moonIlluminatedColor);
			engine.renderGeometry(poly);
		}
	}
}
