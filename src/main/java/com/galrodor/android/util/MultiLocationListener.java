/*
 * Listens to an ordered list of location providers, index 0 being the most preferred, and falls
 * back down the list when the current one fails, while also forwarding sensor events. It keeps
 * providers 0 through curProviderIndex registered; enabling starts with every provider, and
 * provider callbacks then move the index. A fix or an available status from a better provider
 * raises it, and a disable or out-of-service status on the current provider lowers it by one. Each
 * provider gets its own wrapper listener that forwards here, so removeUpdates can drop one
 * provider alone. Subclasses receive results through onLocationUpdate and onSensorUpdate.
 */
package com.galrodor.android.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public abstract class MultiLocationListener implements LocationListener, 
                                                       SensorEventListener {
  private static final String  LOGTAG = MultiLocationListener.class.getSimpleName();

  /**
   * Each list is ordered best first, since a lower index is treated as the preferred provider.
   */
  public static final String[] LOCATION_PROVIDERS_FINE       = { LocationManager.GPS_PROVIDER };
  public static final String[] LOCATION_PROVIDERS_ALL        = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
  public static final String[] LOCATION_PROVIDERS_FINE_DEBUG = { "socket", "nmeaFile", LocationManager.GPS_PROVIDER };
  public static final String[] LOCATION_PROVIDERS_ALL_DEBUG  = { "socket", "nmeaFile", LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

  protected LocationManager    locationManager = null;
  protected String[]           locationProviders = null;
  protected LocationListener[] locationListeners = null;
  protected boolean            locationEnabled = false;
  protected SensorManager      sensorManager = null;
  protected Sensor[]           sensors = null;
  protected boolean            sensorEnabled = false;
  /**
   * -1 means nothing is registered; otherwise the providers at indices 0 through this value are
   * registered.
   */
  protected int                curProviderIndex = -1;
  /**
   * The latest fix from any provider, returned by getLastKnownLocation before it asks the manager.
   */
  protected Location           lastLocation = null;

  public MultiLocationListener()  { }

  public MultiLocationListener(LocationManager locMgr, String[] locProviders)  {
    setLocationManager(locMgr, locProviders);
  }

  /**
   * While location is enabled, this unregisters from the old manager using the old listeners, then
   * registers again with the new ones; passing null providers keeps the old listener array, and
   * location stays off.
   */
  public void setLocationManager(LocationManager locationManager, String[] locationProviders)  {
    boolean locEnabled = locationEnabled;
    if (locEnabled)
      enableLocation(false);

    this.locationManager = locationManager;
    this.locationProviders = locationProviders;
    if (locationProviders != null)  {
      this.locationListeners = new LocationListener[locationProviders.length];
      for (int n = 0; n < locationProviders.length; n++)  {
        this.locationListeners[n] = new LocationListener()  {
          public void onStatusChanged(String provider, int status, Bundle extras)  {
            MultiLocationListener.this.onStatusChanged(provider, status, extras);
          }
          public void onProviderEnabled(String provider)  {
            MultiLocationListener.this.onProviderEnabled(provider);
          }
          public void onProviderDisabled(String provider)  {
            MultiLocationListener.this.onProviderDisabled(provider);
          }
          public void onLocationChanged(Location newLocation)  {
            MultiLocationListener.this.onLocationChanged(newLocation);
          }
        };
      }
    }

    if (locEnabled)
      enableLocation(true);
  }

  public void setSensorManager(SensorManager sensorMgr, Sensor[] sensors)  {
    boolean senEnabled = sensorEnabled;
    if (senEnabled)
      enableSensor(false);

    this.sensorManager = sensorMgr;
    this.sensors = sensors;

    if (senEnabled)
      enableSensor(true);
  }

  /**
   * Returns the first provider, in list order, that exists and has a fix with a positive time, or
   * null if there is none.
   */
  public static Location getLastKnownLocation(LocationManager locationManager, String[] locationProviders)  {
    for (int n = 0; n < locationProviders.length; n++)  {
      String locProvider = locationProviders[n];
      if (locationManager.getProvider(locProvider) != null)  {
        Location loc = locationManager.getLastKnownLocation(locProvider);
        if (loc != null && loc.getTime() > 0)
          return loc;
      }
    }
    return null;
  }

  public Location getLastKnownLocation()  {
    if (lastLocation != null)
      return lastLocation;
    else if (locationManager != null && locationProviders != null)
      return getLastKnownLocation(locationManager, locationProviders);
    else
      return null;
  }

  public void enableLocation(boolean en)  {
    if (locationManager != null && locationProviders != null)
      if (locationEnabled != en)  {
        locationEnabled = en;
        if (en)  {
          // Registers every provider at first; the callbacks then narrow the set down to the best
          // one that delivers.
          setCurrentProvider (locationProviders.length-1);
        }
        else  {
          setCurrentProvider (-1);
        }
      }
  }

  public void enableSensor(boolean en)  {
    if (sensorManager != null && sensors != null)
      if (sensorEnabled != en)  {
        sensorEnabled = en;
        if (en)  {
          for (int n = 0; n < sensors.length; n++)
            sensorManager.registerListener (this, sensors[n], SensorManager.SENSOR_DELAY_NORMAL);
        }
        else  {
          sensorManager.unregisterListener (this);
        }
      }
  }

  public void enable(boolean en)  {
    enableLocation (en);
    enableSensor (en);
  }

  /**
   * An unknown provider name maps to the last index, so under the checks in the callbacks its
   * events never change the current provider.
   */
  public int getProviderIndex(String provider)  {
    for (int n = 0; n < locationProviders.length; n++)
      if (locationProviders[n].equals(provider))
        return n;
    // unknown provider, mark as last element
    return locationProviders.length-1;
  }

  /**
   * Moves the registered range from 0..curProviderIndex to 0..n: lowering n removes indices
   * n+1..cur and raising it adds cur+1..n, skipping providers the manager doesn't know. For
   * example, cur=2 and n=0 removes 1 and 2, while cur=0 and n=1 adds only 1.
   */
  protected void setCurrentProvider(int n)  {
    if (curProviderIndex != n)
    if (locationManager != null && locationProviders != null)  {
      if (n < 0)
        Log.i(LOGTAG, "stop listening");
      else
        Log.i(LOGTAG, "switch to provider "+locationProviders[n]);

      for (int m = n+1; m <= curProviderIndex; m++)
        if (locationManager.getProvider(locationProviders[m]) != null)  {
          Log.i(LOGTAG, "stop listening to provider "+locationProviders[m]);
          locationManager.removeUpdates(locationListeners[m]);
        }
      for (int m = curProviderIndex+1; m <= n; m++)
        if (locationManager.getProvider(locationProviders[m]) != null)  {
          Log.i(LOGTAG, "listen to provider "+locationProviders[m]);
          locationManager.requestLocationUpdates(locationProviders[m], 0, 0, locationListeners[m]);
        }
  
      curProviderIndex = n;
    }
  }

  // location listener
  public void onLocationChanged(Location location)  {
    // A fix from a better provider than the current one shows that it works, so the range shrinks
    // to it; the fix is passed on whichever provider sent it.
    lastLocation = location;
    int n = getProviderIndex(location.getProvider());
    if (n < curProviderIndex)  {
      Log.i(LOGTAG, "provider "+locationProviders[n]+" is available");
      setCurrentProvider(n);
    }

    onLocationUpdate(location);
  }

  /**
   * Called when the provider is enabled by the user.
   */
  public void onProviderEnabled(String provider)  {
    // Only a better provider being enabled narrows the range; enabling the current or a worse one
    // changes nothing.
    int n = getProviderIndex(provider);
    if (n < curProviderIndex)  {
      Log.i(LOGTAG, "provider "+locationProviders[n]+" is available");
      setCurrentProvider(n);
    }
  }

  /**
   * Called when the provider is disabled by the user. If requestLocationUpdates
   * is called on an already disabled provider, this method is called
   * immediately.
   */
  public void onProviderDisabled(String provider)  {
    // Only a failure of the current provider causes a fallback, and only to the next index; the
    // last provider has nothing to fall back to, so it stays current.
    int n = getProviderIndex(provider);
    if (n == curProviderIndex && n < locationProviders.length-1)  {
      Log.i(LOGTAG, "provider "+locationProviders[n]+" is unavailable");
      setCurrentProvider(n+1);
    }
  }

  /**
   * Called when the provider status changes. This method is called when a
   * provider is unable to fetch a location or if the provider has recently
   * become available after a period of unavailability.
   */
  public void onStatusChanged(String provider, int status, Bundle extras)  {
    // Any status other than the two failure codes counts as available.
    int n = getProviderIndex(provider);
    Log.i(LOGTAG, "provider status "+provider+" : "+status);
    if (status == android.location.LocationProvider.OUT_OF_SERVICE ||
        status == android.location.LocationProvider.TEMPORARILY_UNAVAILABLE)  {
      // if provider is unavailable, switch to lower quality provider
      if (n == curProviderIndex && n < locationProviders.length-1)  {
        Log.i(LOGTAG, "provider "+locationProviders[n]+" is unavailable");
        setCurrentProvider(n+1);
      }
    }
    else  {
      // if provider becomes available, switch to higher quality provider
      if (n < curProviderIndex)  {
        Log.i(LOGTAG, "provider "+locationProviders[n]+" is available");
        setCurrentProvider(n);
      }
    }
  }

  // sensor listener
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * Sensor events go straight to the subclass; accuracy changes are ignored.
   */
  public void onSensorChanged(SensorEvent event) {
    onSensorUpdate(event);
  }


  /**
   * Called for each fix from any registered provider, after any provider switch that fix causes.
   */
  public abstract void onLocationUpdate(Location location);
  public abstract void onSensorUpdate(SensorEvent event);
}
