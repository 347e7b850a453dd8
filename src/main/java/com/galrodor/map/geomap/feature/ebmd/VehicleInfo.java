/*
 * Keeps routing data for one vehicle kind in two string-keyed tables: TypeCodeInfo entries per
 * type code and OptimizationInfo entries per optimization type. Type codes are added through
 * addTypeCodeInfo, which drops the cached allowed-code array and string so that the next
 * getAllowedTypeCodes or getAllowedTypeCodesString call rebuilds them. getProfileInfo creates
 * optimization entries on first use, and both appendProfile and getRoutingProfile go through it.
 * getRoutingProfile starts from the stored profile and adds optional smax and virtual suffixes.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.Enumeration;
import java.util.Hashtable;

// holds routing information sectioned by veicle type
class VehicleInfo
{
	// typeCodeInfos accord TypeCode -> TypeCodeInfo
	private Hashtable typeCodeInfos=new Hashtable();
	// optimizeInfos accord RoutingOptimization -> OptimizationInfo
	private Hashtable optimizationInfos=new Hashtable();
	/**
	 * Built lazily from the keys of typeCodeInfos, and null when it is stale or not yet built. Its
	 * order follows Hashtable enumeration, so it need not match insertion order.
	 */
	private String[] allowedTypeCodes=null;
	private String allowedTypeCodesString=null;
	
	// retrive info for optType, creating it on first use
	private OptimizationInfo
	getProfileInfo(String optType)
	{
		OptimizationInfo optInfo=
			(OptimizationInfo)optimizationInfos.get(optType);
		if(optInfo==null) {
			optInfo=new OptimizationInfo();
			optimizationInfos.put(optType,optInfo);
		}
		return optInfo;
	}
	
	public boolean
	considerOneway(String typeCode)
	{
		TypeCodeInfo typeCodeInfo=
			(TypeCodeInfo)typeCodeInfos.get(typeCode);
		// A type code with no entry counts as not one-way.
		return (typeCodeInfo==null)?(false):
		(typeCodeInfo.considerOneway());
	}
	
	public double
	getSpeed(String typeCode)
	{
		TypeCodeInfo typeCodeInfo=
			(TypeCodeInfo)typeCodeInfos.get(typeCode);
		// A type code with no entry gives a speed of 0.0, and getEtaOffset below likewise gives
		// 0.0.
		return (typeCodeInfo==null)?(0.0):
		(typeCodeInfo.getSpeed());
	}
	
	public double
	getEtaOffset(String typeCode)
	{
		TypeCodeInfo typeCodeInfo=
			(TypeCodeInfo)typeCodeInfos.get(typeCode);
		return (typeCodeInfo==null)?(0.0):
		(typeCodeInfo.getEtaOffset());
	}
	
	public void
	addTypeCodeInfo(String typeCode,TypeCodeInfo typeCodeInfo)
	{
		typeCodeInfos.put(typeCode,typeCodeInfo);
		// Both caches are cleared because the set of keys may have changed.
		allowedTypeCodes=null;
		allowedTypeCodesString=null;
	}
	
	public void
	writeTypeCodeInfo(StringBuffer buffer,String typeCode)
	{
		TypeCodeInfo typeCodeInfo=
			(TypeCodeInfo)typeCodeInfos.get(typeCode);
		// A type code with no entry writes nothing, not even the tc= prefix.
		if(typeCodeInfo==null) return;
		buffer.append("tc=").append(typeCode).append(',');
		typeCodeInfo.write(buffer);
	}
	
	public String
	getRoutingProfile(String optType,double dist,double etaOffset)
	{
		OptimizationInfo optInfo=getProfileInfo(optType);
		String profile=optInfo.getProfile();
		// With no stored profile the result starts empty, so it may begin with a | separator.
		if(profile==null) profile="";
		if(etaOffset>=0.0) {
			// A negative etaOffset adds no smax entry; an offset of 120.5 appends |smax=120.5.
			profile+="|smax=";
			profile+=etaOffset;
		}
		// long distances allow virtual paths at a fraction of the max cost
		if(dist>50000.0&&!Double.isInfinite(optInfo.getMaxCost())) {
			// With max cost 1000, a distance of 60000 appends |virtual=600.0 and 30000 appends
			// |virtual=800.0; a distance of 20000 or less, or an infinite max cost, appends
			// nothing.
			profile+="|virtual=";
			profile+=
				(0.6*optInfo.getMaxCost());
		}
		else
		if(dist>20000.0&&!Double.isInfinite(optInfo.getMaxCost())) {
			profile+="|virtual=";
			profile+=
				(0.8*
				 optInfo.getMaxCost());
		}
		return profile;
	}
	
	public String[]
	getAllowedTypeCodes()
	{
		if(allowedTypeCodes==null) {
			int size=typeCodeInfos.size();
			// The array is sized to the current entry count and then filled from the key
			// enumeration.
			allowedTypeCodes=new String[size];
			Enumeration tcie=typeCodeInfos.keys();
			int co=0;
			while(co<size)
				allowedTypeCodes[co++]=(String)tcie.nextElement();
		}
		return allowedTypeCodes;
	}
	
	public String
	getAllowedTypeCodesString()
	{
		if(allowedTypeCodesString==null) {
			String[] typeCodes=getAllowedTypeCodes();
			StringBuffer buffer=new StringBuffer();
			if(typeCodes!=null) {
				for(int co=0;co<typeCodes.length;co++) {
					// Joins the codes with commas, so {car, bus} gives car,bus in enumeration
					// order; an empty table gives the empty string.
					if(co>0) buffer.append(',');
					buffer.append(typeCodes[co]);
				}
			}
			allowedTypeCodesString=buffer.toString();
		}
		return allowedTypeCodesString;
	}
	
	public void
	appendProfile(String optType,double cost,String profile)
	{
		// Creates the optimization entry on first use, then hands the cost and profile to it.
		getProfileInfo(optType).appendProfile(cost,profile);
	}
	
	public void
	toStringBuffer(StringBuffer buffer)
	{
		// Writes one indented line per type code, then one per optimization, each section in
		// Hashtable enumeration order.
		buffer.append("  TYPES:\n");
		Enumeration tcie=typeCodeInfos.keys();
		while(tcie.hasMoreElements()) {
			String typeCode=(String)tcie.nextElement();
			TypeCodeInfo typeCodeInfo=
				(TypeCodeInfo)typeCodeInfos.get(typeCode);
			buffer.append("    ").append(typeCode);
			buffer.append(": ");
			typeCodeInfo.toStringBuffer(buffer);
			buffer.append('\n');
		}
		buffer.append("  OPTIMIZATIONS:\n");
		Enumeration oie=optimizationInfos.keys();
		while(oie.hasMoreElements()) {
			String optType=(String)oie.nextElement();
			OptimizationInfo optInfo=
				(OptimizationInfo)optimizationInfos.get(optType);
			buffer.append("    ").append(optType);
			buffer.append(": ");
			optInfo.toStringBuffer(buffer);
			buffer.append('\n');
		}
	}
}
