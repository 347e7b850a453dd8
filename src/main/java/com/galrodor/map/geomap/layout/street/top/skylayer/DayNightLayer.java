/*
 * Computes, on each paint, Earth's orbital position for the current day count and a short vector
 * from Earth's centre toward the point under the map centre, using the map transform's position
 * and zoom. init must run before painting: it fixes the J2000 offset and an orthonormal frame
 * tilted by Earth's axial tilt.
 */
package com.galrodor.map.geomap.layout.street.top.skylayer;

import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.GregorianCalendar;

public class DayNightLayer extends MapLayer
{	
	RenderColor color = null;
	
	GregorianCalendar gcalendar = new GregorianCalendar();
	GregorianCalendar gCalendar2000 = new GregorianCalendar(2000, 0, 1, 0, 0, 0);
	long J2000EpochMinus1970Epoch;
	
	long millisSince2000;
	double daysSince2000;
	
	Cartesian earthPosition;
	Cartesian earthToViewer;

	Cartesian earthBasisX;
	Cartesian earthBasisY;
	Cartesian earthBasisZ;
	
	Planet earth = new Planet("earth", 1.0, 365.256, 1.00000011, 0.01671022, 0.00005, -11.26064, 102.94719,
									100.46435, false, 0.0, 0.0, 0.0, 0.0);
	
	static final double sunMass = 333000.0;
	static final double earthRotationPeriod = 0.9972708;
	/**
	 * The tilt is in radians, so 0.4092797 is about 23.45 degrees.
	 */
	static final double earthRotationPhase = -1.747;
	static final double earthRotationTilt = 0.4092797;
	
	public DayNightLayer()
	{
		super();
	}
	
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		super.init(props, locator);
		
		// Number of milliseconds from the 1970 epoch (which is what java calendar is based upon)
		// and the J2000 epoch
		J2000EpochMinus1970Epoch = gCalendar2000.getTime().getTime();
						
		earthBasisX = Cartesian.xHat();					
		earthBasisZ = new Cartesian(0.0, Math.sin(earthRotationTilt), Math.cos(earthRotationTilt));
		// Z lies in the y-z plane, turned from z by the tilt, and Y = Z × X completes a
		// right-handed frame; with zero tilt, Z=(0,0,1) gives Y=(0,1,0).
		earthBasisY = earthBasisZ.crossProduct(earthBasisX);	
	}

	public void paintTop(RenderContext g, RenderEngine re, DrawPointTransformation dpt)
	{
		double thetaEarth, phiEarth;
		double r;
												
		// Get the geographic latitude and longitude at the center of the map from the transform
		thetaEarth = -dpt.getPosition().y;
		// Shifts longitude by 180 and wraps it once into (-180, 180]; for example x=10 gives 190,
		// which becomes -170.
		phiEarth = dpt.getPosition().x + 180.0;
		if(phiEarth > 180) phiEarth = phiEarth - 360;
		
		// degrees to radians
		thetaEarth *= Math.PI / 180.0f;
		phiEarth *= Math.PI / 180.0f;

		earthPosition = earth.position(daysSince2000, 0.000001, false);

		// Earth's radius in units of A.U.
		r = 0.00004 / (1 + dpt.readonly_ppu);
		earthToViewer = Cartesian.latLongToUnitVector(thetaEarth, phiEarth).scalarMult(r);
	}
}
