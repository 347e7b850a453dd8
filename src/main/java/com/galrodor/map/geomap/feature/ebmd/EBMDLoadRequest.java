/*
 * Merges the map's feature load requests into per-type limits for one EBMD file. Each array is
 * indexed by the config's type index and holds, for one type, its shape type, the union of
 * requested regions, the smallest requested box width and height, and the largest precision. The
 * plain fields keep the same values merged across all types. The one-argument constructor instead
 * fills every type with one shared region and no size or precision limit.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingRegion;

import java.util.Enumeration;

public class EBMDLoadRequest {
	/**
	 * The field starts at 0 and the minimum sizes at MAX_VALUE, so the first merged request sets
	 * them through the comparisons.
	 */
	protected double max_precision = 0;
	protected double min_bb_width = Double.MAX_VALUE, 
		min_bb_height = Double.MAX_VALUE;
	protected BoundingRegion bounding_box = null;

	String[] shape_types = null;
	BoundingRegion[] bounding_boxes = null;
	double[] min_bb_widths = null;
	double[] min_bb_heights = null;
	double[] max_ppus = null;

	private EBMDConfig config;
	
	public EBMDLoadRequest(EBMDFileHandler file_handler) {
		config = file_handler.getConfig();
		
		max_precision = Double.MAX_VALUE;
		min_bb_width = 0;
		min_bb_height = 0;
		bounding_box = new BoundingRegion(-180, -90, 360, 180);
		
		int typeNum = config.getTypeCodeNum();
		shape_types = new String[typeNum];
		bounding_boxes = new BoundingRegion[typeNum];
		min_bb_widths = new double[typeNum];
		min_bb_heights = new double[typeNum];
		max_ppus = new double[typeNum];
		for (int typeCo=0; typeCo<typeNum; typeCo++) {
			String typeCode = config.getTypeCode(typeCo);
			shape_types[typeCo] = config.getShapeType(typeCode);
			// All type slots share this one region object.
			bounding_boxes[typeCo] = bounding_box;
			min_bb_widths[typeCo] = 0;
			min_bb_heights[typeCo] = 0;
			// MAX_VALUE precision and zero minimum sizes put no limit on any type.
			max_ppus[typeCo] = Double.MAX_VALUE;
		}
	}
	
	public EBMDLoadRequest(EBMDFileHandler file_handler, FeatureLoadRequest[] requests) {
		config = file_handler.getConfig();
		
		// The arrays are sized maxTypeIndex+1 so that any index from getTypeIndex fits. A slot
		// starts as not requested: sizes at MAX_VALUE, precision 0, and a null region and shape
		// type.
		shape_types = new String[config.maxTypeIndex+1];
		bounding_boxes = new BoundingRegion[config.maxTypeIndex+1];
		min_bb_heights = new double[config.maxTypeIndex+1];
		min_bb_widths = new double[config.maxTypeIndex+1];
		max_ppus = new double[config.maxTypeIndex+1];
		for (int i=0, imax=config.maxTypeIndex+1; i<imax; i++) {
			min_bb_heights[i] = Double.MAX_VALUE;
			min_bb_widths[i] = Double.MAX_VALUE;
			max_ppus[i] = 0; 
		}
		
		for (int i=0; i<requests.length; i++) {
			addFeatureLoadRequest(requests[i]);
		}
	}
	
	public void addFeatureLoadRequest(FeatureLoadRequest request) {
		// A request without a type pattern is copied once for each type code, and each copy is
		// merged through this method.
		if (request.type_pattern == null) {
			Enumeration type_codes = config.getTypeCodes();					
	   									   									
			while (type_codes.hasMoreElements()) {			
				String type_code = (String)type_codes.nextElement();

				FeatureLoadRequest typed_request = 
					new FeatureLoadRequest(request);
				typed_request.type_pattern = type_code;

				addFeatureLoadRequest(typed_request);
			}
			
			return;
		}

		String typecode = request.type_pattern;
		int typeIndex = config.getTypeIndex(typecode);
		// Type codes unknown to the config are ignored. If no request matches a known type,
		// bounding_box stays null and isValid returns false.
		if (typeIndex >= 0) {
			if (max_precision < request.precision) 
				max_precision = request.precision;
			
			if (bounding_box == null) {
				bounding_box = new BoundingRegion(request.bounding_boxes);
			} else {
				bounding_box.addBoundingRegion(request.bounding_boxes);
			}
			
			// Example: requests with minimum widths 5 and 2 leave 2, and precisions 10 and 40
			// leave 40.
			if (request.min_bb_width < min_bb_width)
				min_bb_width = request.min_bb_width;
			
			if (request.min_bb_height < min_bb_height)
				min_bb_height = request.min_bb_height;

			// The first request for a type copies its regions, and later requests add their
			// regions to them.
			if (bounding_boxes[typeIndex] == null) {
				bounding_boxes[typeIndex] = 
					new BoundingRegion(request.bounding_boxes);
			} else {
				bounding_boxes[typeIndex].addBoundingRegion(request.bounding_boxes);
			}

			if (request.min_bb_width < min_bb_widths[typeIndex])
				min_bb_widths[typeIndex] = request.min_bb_width;
			
			if (request.min_bb_height < min_bb_heights[typeIndex])
				min_bb_heights[typeIndex] = request.min_bb_height;
			
			if (max_ppus[typeIndex] < request.precision)
				max_ppus[typeIndex] = request.precision;
									
			shape_types[typeIndex] = config.getShapeType(typecode);
		}
	}
	
	public boolean isValid() {
		return bounding_box != null;
	}

	public String toString(EBMDConfig config) {
		StringBuffer out = new StringBuffer();
		
		out.append("max precision: ");
		out.append(max_precision);
		out.append("\n");
		
		out.append("min bb: ");
		out.append(min_bb_width);
		out.append(" x ");
		out.append(min_bb_height);
		out.append("\n");
		
		out.append("feature types:");
		out.append("\n");
		// Types that were never requested have a null shape type and are skipped. When a config is
		// given, each index is printed together with its type code.
		for (int co=0; co<shape_types.length; co++) {
			if (shape_types[co] == null) continue;

			out.append("  ");
			
			if (config != null) {
				out.append(config.getTypeCode(co));
				out.append("(");
				out.append(co);
				out.append(")");
			} else {
				out.append(co);
			}
			
			out.append(":  ");
			
			out.append("shape=");
			out.append(shape_types[co]);
			out.append(", ");
			
			out.append("min bb=");
			out.append(min_bb_widths[co]);
			out.append(" x ");
			out.append(min_bb_heights[co]);
			out.append(", ");

			out.append("ppu=");
	        out.append(max_ppus[co]);
			out.append("\n");
		}

		return out.toString();
	}
}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
