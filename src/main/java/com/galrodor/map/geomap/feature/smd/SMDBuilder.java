/*
 * Abstract base of SMD file builders. As a FeatureCollection it takes features through addFeature,
 * while the abstract methods leave the file, filters, clipping, precision, partitioning, name
 * index and the start and finish of the buildup to the subclass. The static factories turn a
 * version, given as nothing, a string or an int, into an int. Only VERSION_0_3 yields a builder,
 * an SMDBuilder03; any other version raises an exception naming it.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.LoadStatusListener;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.sdf.SDFNode;

import java.io.File;

public abstract class SMDBuilder extends FeatureCollection
{
  public SMDBuilder()
  {
    super(null);
  }

  /**
   * Defaults to VERSION_0_3 and passes through the int overload's check.
   */
  public static SMDBuilder createSMDBuilder() throws Exception
  {
    return createSMDBuilder(SMDLoader.VERSION_0_3);
  }

  /**
   * SMDLoader maps the string to an int before the same check.
   */
  public static SMDBuilder createSMDBuilder(String version) throws Exception
  {
    return createSMDBuilder(SMDLoader.versionStringToInt(version));
  }

  public static SMDBuilder createSMDBuilder(int version) throws Exception
  {
    // only the version handled by SMDBuilder03 is supported
    if(version != SMDLoader.VERSION_0_3)
      throw new Exception("No smd builder available for version " +
          SMDLoader.versionIntToString(version));
    return new SMDBuilder03();
  }

  public abstract void enableShapeSplitting(boolean split);

  public abstract void finishBuildup(LoadStatusListener status_listener)
    throws Exception;

  public abstract void setClippingArea(BoundingBox clipping_area);

  public abstract void setFeatureConverter(FeatureConverter converter);

  public abstract void setFile(File smd_file);

  public abstract void setNameIndexConfig(SDFNode index_config);

  public abstract void setPrecision(double precision);

  public abstract void setPropertyFilter(String[] filter_properties);

  public abstract void setSpatialPartition(String[] data_partition);

  public abstract void setTypecodeFilter(String[] filter_typecodes);
  
  public abstract void startBuildup() throws Exception;
}
