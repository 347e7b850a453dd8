/*
 * Holds the routing values for one type code (a oneway flag, a speed and an ETA offset) and writes
 * them either as a compact key=value list or as a readable listing.
 */
package com.galrodor.map.geomap.feature.ebmd;

class TypeCodeInfo
{
	private int oneway=0;
	private double speed=0.0;
	private double etaOffset=0.0;
	
	public
	TypeCodeInfo(int oneway,double speed,double etaOffset)
	{
		this.oneway=oneway;
		this.speed=speed;
		this.etaOffset=etaOffset;
	}
	
	public void
	write(StringBuffer buffer)
	{
		buffer.append("v=").append(speed).append(',');
		// A negative ETA offset leaves the s entry out, so speed 50 with offset -1 and oneway 1
		// writes v=50.0,o=1.
		if(etaOffset>=0.0) buffer.append("s=").append(etaOffset).append(',');
		buffer.append("o=").append(oneway);
	}
	
	public void
	toStringBuffer(StringBuffer buffer)
	{
		buffer.append(", oneway=").append(oneway);
		buffer.append(", speed=").append(speed);
		buffer.append(", etaOffset=").append(etaOffset);
	}
	
	public boolean
	considerOneway() { return (oneway!=0); }
	
	public double
	getSpeed() { return speed; }
	
	public double
	getEtaOffset() { return etaOffset; }
}
