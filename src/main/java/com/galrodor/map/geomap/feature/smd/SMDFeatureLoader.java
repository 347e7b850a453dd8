/*
 * Presents one or more SMDLoader instances as a single worker-thread feature loader. Each loader
 * is given this object as its worker, receives the shape-compression and editable settings, and is
 * pointed at a target collection. That collection is its own named one or, in single-collection
 * mode, one shared collection named after this loader. Load requests go to every loader in turn,
 * vicinity and name queries use only the first, and the bounding box is their cached union. init
 * must precede setSMDLoaders for its settings to reach the loaders, which the SMDLoader
 * constructor does not ensure.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.vicinity.EmptyVicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.io.DataReader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class SMDFeatureLoader extends WorkerThreadFeatureLoader
implements VicinityFeatureLoader, NameFeatureLoader
{
	SMDLoader[] loaders = null;
	boolean compress_shapes = false;
	boolean single_collection = false;

	public SMDFeatureLoader()
	{
	}
	
	public SMDFeatureLoader(SMDLoader loader)
	{
		super(loader.getName());
		
		export_possible = true;
		
		setSMDLoader(loader);
	}

	public SMDFeatureLoader(String name)
	{
		super(name);
		export_possible = true;
	}
	
	public SMDFeatureLoader(DataReader reader, String name)
	throws Exception
	{
		this(new SMDLoader(name,reader));
	}

	public void init(SDFNode props, StreamLocator locator)
	throws Exception
	{
		super.init(props,locator);
		
		editable = props.getBoolean("editable",false);
		compress_shapes = props.getBoolean("compressShapes",false);
	}

	public void setSMDLoader(SMDLoader loader)
	{
		SMDLoader[] loaders = new SMDLoader[] { loader };
		setSMDLoaders(loaders,false);
	}
	
	public void setSMDLoaders(SMDLoader[] loaders)
	{
		setSMDLoaders(loaders,false);
	}
	
	protected FeatureCollection getCreateCollection(String coll_name)
	throws Exception
	{
		// In single-collection mode every requested name resolves to this loader's own name.
		return(single_collection ? super.getCreateCollection(name) : super.getCreateCollection(coll_name));
	}
	
	public void setSMDLoaders(SMDLoader[] loaders, boolean single_collection)
	{
		this.loaders = loaders;
		this.single_collection = single_collection;

		for(int i = 0; i < loaders.length; i++)
		{
			SMDLoader loader = loaders[i];
			loader.enableCompressedShapes(compress_shapes);
			loader.enableEditable(editable);
			
			loader.setWorkerThreadFeatureLoader(this);
			
			// A failure here is printed, and that loader keeps its previous target collection.
			try { loader.setTargetCollection(getCreateCollection(loaders[i].getName())); }
			catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Points every loader at the given collection, null included, and returns true in both
	 * branches.
	 */
	public boolean exportFeatures(FeatureCollection collection)
	{
		super.exportFeatures(collection);

		if(collection != null)
		{
			for(int i = 0; i < loaders.length; i++)
				loaders[i].setTargetCollection(collection);
			
			return(true);
		}
		else
		{
			for(int i = 0; i < loaders.length; i++)
				loaders[i].setTargetCollection(collection);

			return(true);
		}
	}
	
	protected void loadSkipped()
	{
		for(int i = 0; i < loaders.length; i++)
			loaders[i].resetNodeCache();
	}

	protected void handleRequests(FeatureLoadBlock block)
	throws Exception
	{
		// An error in one loader is logged and the remaining loaders still load the block.
		for(int i = 0; i < loaders.length; i++)
		{
			SMDLoader loader = loaders[i];
			
			try
			{
				loader.loadFeatures(block);
			}
			catch(Exception e)
			{
				Debug.error("error when loading features from " + loader.getName(),e);
			}
		}
	}
	
	boolean vicinityEnabled = true;
	
	public void enableVicinity(boolean value)
	{
		vicinityEnabled = value;
	}
	
	public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] typecodes, VicinityMeasure measure)
	{
		// Vicinity queries use only the first loader and return the shared empty enumeration when
		// disabled or when there are no loaders.
		return(vicinityEnabled && loaders.length != 0 ?
			loaders[0].loadFeaturesInVicinity(typecodes,measure) :
			EmptyVicinityFeatureEnumeration.INSTANCE);
	}
	
	public NameEnumeration getNames(NameTask task)
	{
		return(loaders.length == 0 ? EmptyNameEnumeration.INSTANCE : loaders[0].getNames(task.path));
	}
	
	BoundingBox data_bounding_box = null;
	
	/**
	 * The union is computed on the first call and cached, so later loader changes are not
	 * reflected. With no loaders the box stays as constructed.
	 */
	public boolean getBoundingBox(final BoundingBox bb)
	{
		if(data_bounding_box == null)
		{
			data_bounding_box = new BoundingBox();
			final BoundingBox tmp_bb = new BoundingBox();
			for(int i = 0; i < loaders.length; i++)
			{
				loaders[i].getBoundingBox(tmp_bb);
				data_bounding_box.addBoundingBox(tmp_bb);
			}
		}
		
		bb.setTo(data_bounding_box);
		return(true);
	}
	
	public boolean calculateRoute(RoutingTask task)
	{
		return(false);
	}

	public void clear()
	{
		super.clear();

		for(int i = 0; i < loaders.length; i++)
			loaders[i].clear();
	}

	public void clearUpTo(FeatureSelector[] selectors)
	{
		super.clearUpTo(selectors);

		try
		{
			// Rebuilds the loaders' caches from the features that survived super.clearUpTo. Each
			// cache is emptied first, then every remaining feature of the shared collection is
			// returned to its loader.
			if(single_collection)
			{
				for(int i = 0; i < loaders.length; i++)
					loaders[i].clearCachedFeatures();
				
				FeatureCollection collection = getCreateCollection(this.name);
				
				FeatureEnumeration e = collection.getFeatures();
				while(true)
				{
					Feature f = e.nextFeature();
					if(f == null)
						break;
					
					// upper 32 bits of the feature id hold the loader index
					int i = (int)(f.id >>> 32);
					loaders[i].addCachedFeature(f);
				}
			}
			else
			{
				// Without a shared collection, each loader refills its cache from its own target
				// collection.
				for(int i = 0; i < loaders.length; i++)
				{
					SMDLoader loader = loaders[i];
					FeatureCollection collection = loader.getTargetCollection();
					
					loader.clearCachedFeatures();
					
					FeatureEnumeration e = collection.getFeatures();
					while(true)
					{
						Feature f = e.nextFeature();
						if(f == null)
							break;
		
						loader.addCachedFeature(f);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	public void dispose()
	{
		for(int i = 0; i < loaders.length; i++)
			loaders[i].dispose();
	}
}
