/*
 * Collects features of the given type codes around a longitude/latitude point and hands them to a
 * listener. run asks the map component's feature database for a vicinity enumeration and takes
 * features from it, storing each one's distance on the feature. It then queues an inner runnable
 * through the component's asyncExec, which passes the resulting array to the listener.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

import java.util.Vector;

class FindNearestFeaturesRunnable implements Runnable
{
  private MapComponent mapComponent;
  private String[] typecodes;
  private double lon;
  private double lat;
  private int max;
  private OnFeaturesListener listener;

  public FindNearestFeaturesRunnable(MapComponent component, String[] typecodes, double lon, double lat, int max, OnFeaturesListener listener)
  {
    this.mapComponent = component;
    this.typecodes = typecodes;
    this.lon = lon;
    this.lat = lat;
    this.max = max;
    this.listener = listener;
  }

  public void run()
  {
    WGS84VicinityMeasure measure = new WGS84VicinityMeasure(lon, lat);

    VicinityFeatureEnumeration fenum = mapComponent.getFeatureDatabase().loadFeaturesInVicinity(typecodes, measure);

    Vector features = new Vector();
    DoubleHolder dist = new DoubleHolder();

    // Takes at most max features, and a max of zero or less leaves the listener with an empty
    // array. nextFeature fills dist for the feature it returns.
    for (int i=0; i<max; i++)
    {
      Feature feature = fenum.nextFeature(dist);
      // A null feature ends the enumeration early: with max 5 and only 2 features available, the
      // array has length 2.
      if (feature == null) break;
      // dist is one holder reused on every pass, so each value is boxed into a new Double and
      // stored on that feature under the key #distance.
      feature.properties.setProperty("#distance", new Double(dist.value));
      features.addElement(feature);
    }

    int fsize = features.size();
    Feature[] feature_array = new Feature[fsize];

    for (int fco=0; fco<fsize; fco++) feature_array[fco] = (Feature) features.elementAt(fco);

    // The listener is not called here; asyncExec runs onFeatures wherever the component runs its
    // queued work.
    mapComponent.asyncExec(new OnNearestFeaturesRunnable(listener, feature_array));
  }

  class OnNearestFeaturesRunnable implements Runnable
  {
    OnFeaturesListener listener;
    Feature[] result;

    public OnNearestFeaturesRunnable(OnFeaturesListener listener, Feature[] result)
    {
      this.listener = listener;
      this.result = result;
    }

    public void run()
    {
      listener.onFeatures(result);
    }
  }
}
