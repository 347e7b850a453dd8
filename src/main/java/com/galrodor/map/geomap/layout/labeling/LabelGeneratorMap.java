package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provide by-name access to the loaded and available LabelGenerators.
 * 
 * 
 */
public class LabelGeneratorMap implements Initializable
	{
	/**
	 * These are the default type-to-class names. init passes them to labelgenerator_types together
	 * with the optional labelGeneratorTypes node.
	 */
	public static final Hashtable	DEFAULT_LABELGENERATOR_TYPES	= new Hashtable();
	static
		{
		DEFAULT_LABELGENERATOR_TYPES.put("sign", "com.galrodor.map.geomap.layout.labeling.sign.LabelGeneratorSign");
		DEFAULT_LABELGENERATOR_TYPES.put("float", "com.galrodor.map.geomap.layout.labeling.floatline.LineLabelGeneratorFloat");
		DEFAULT_LABELGENERATOR_TYPES.put("block", "com.galrodor.map.geomap.layout.labeling.floatline.LineLabelGeneratorBlock");
		}

	/** the hashtable with the instances of the loaded label generators */
	Hashtable		label_generator_map			= new Hashtable();

	/** the SDF node with the properties from which the labelgenerators can be produced */
	SDFNode			label_generator_props		= null;
	/** The stream locator to be used for loading files which have non absolute names. */
	StreamLocator	resource_locator			= null;

	/** Which type of label generator to instanciate. */
	protected TypeToClassMapping labelgenerator_types = new TypeToClassMapping();

	/** Create and initialize the label generator map */
	public void init(SDFNode props, StreamLocator locator) throws Exception
		{

		final SDFNode type_props = props.getSDFNode("labelGeneratorTypes", null);
		labelgenerator_types.init(DEFAULT_LABELGENERATOR_TYPES, type_props);
		
		// clear the label generator map
		label_generator_map.clear();

		// store the label properties in order to load the generators on demand
		label_generator_props = props.cloneSDFNode();

		// set the resource locator
		resource_locator = locator;
		}

	/**
	 * Dispose all label generators and releasing all allocated resources. After this call, no further access to this map is allowed.
	 */
	public void dispose()
		{
		// Before init (a theme without labelGenerator) and after dispose nothing is loaded.
		if(label_generator_props == null) return;

		// dispose the loaded generators
		Enumeration generators = label_generator_props.getKeys();

		// Iterates the configured names, disposing only those already loaded.
		while(generators.hasMoreElements())
			{
			String genName = (String)generators.nextElement();
			LabelGenerator gen = (LabelGenerator)label_generator_map.get(genName);
			if(gen != null)
				{
				gen.dispose();
				}
			}

		// clear the referenced generators
		clear();

		label_generator_props.dispose();
		label_generator_props = null;
		}

	/**
	 * Release all loaded label generators.
	 */
	public void clear()
		{
		label_generator_map.clear();
		}

	/** Return a specified label generator and load it if necessary */
	public LabelGenerator getLabelGenerator(String name)
		{
		// This is true before init and after dispose.
		if(label_generator_props == null)
			{
			Debug.error("no label generators defined");
			return null;
			}

		// load the generator on demand
		try
			{
			LabelGenerator label_generator = (LabelGenerator)label_generator_map.get(name);
			// A loaded generator is shared by all callers of the same name.
			if(label_generator != null) return label_generator;

			// load the generator definition
			label_generator = (LabelGenerator)SDFUtil.getInstance(label_generator_props, name, resource_locator, LabelGenerator.class, labelgenerator_types);
			label_generator_map.put(name, label_generator);
			return label_generator;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}

		// generator could not be loaded
		return null;
		}
	
	/** Iterates over the loaded label generators; no generator state is changed. */
	public void reset()
		{
		Enumeration elem = label_generator_map.elements();
		while (elem.hasMoreElements())
		{
			final LabelGenerator generator = (LabelGenerator)elem.nextElement();
		}
		}
	}
