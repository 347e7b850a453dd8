/*
 * Replays an NMEA log file as an Android test location provider. The constructor registers a test
 * provider under the given name and reads optional speedup and offset settings from a file named
 * after the log plus ".properties". It then starts a Handler that reads $GPRMC sentences one at a
 * time. Each handler message publishes the previous fix with the current wall-clock time and
 * schedules the next one after the gap between their log timestamps, capped at five seconds and
 * divided by speedup. dispose stops the handler, closes the file and removes the provider.
 */
package com.galrodor.android.util;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

public class NMEATestProvider {
  static final String       LOGTAG = NMEATestProvider.class.getSimpleName();

  LocationManager           locationManager = null;
  String                    providerName = null;
  LocationHandler           locationHandler = null;
  BufferedReader            in = null;

  /**
   * Replay delays are divided by this value, so 2.0 plays back twice as fast.
   */
  double                    speedup = 1.0;
  /**
   * Milliseconds of log time to skip, counted from the first sentence.
   */
  long                      offset = 0;

  public NMEATestProvider(File nmeaFile, String providerName, LocationManager locationManager) throws IOException  {
    this.providerName = providerName;
    this.locationManager = locationManager;

    // init test provider
    if (locationManager.getProvider(providerName) != null)
      locationManager.removeTestProvider(providerName);
    locationManager.addTestProvider (providerName,
                                     false,   // requiresNetwork
                                     false,   // requiresSatellite
                                     false,   // requiresCell
                                     false,   // hasMonetaryCost
                                     true,    // supportsAltitude
                                     false,   // supportsSpeed
                                     true,    // supportsBearing
                                     0,       // powerRequirement
                                     0);      // accuracy

    locationManager.setTestProviderEnabled(providerName, true);

    // open NMEA input file
    in = new BufferedReader(new FileReader(nmeaFile));

    // search config
    File config = new File(nmeaFile.getAbsolutePath()+".properties");
    if (config.exists())
      readConfig(config);

    // open file again
    in.close();
    in = new BufferedReader(new FileReader(nmeaFile));

    // start location handler
    locationHandler = new LocationHandler();
    // start runs handleMessage directly on the calling thread; the no-argument Handler is bound to
    // the Looper of the thread that constructed it, so later messages run there too.
    locationHandler.start();
  }

  protected void readConfig(File config) throws IOException  {
    Properties props = new Properties();
    FileInputStream configIn = new FileInputStream(config);
    try  {
      props.load(configIn);
    }
    finally  {
      configIn.close();
    }

    if (props.containsKey("speedup"))
      speedup = Double.parseDouble(props.getProperty("speedup"));
    // The config value is in seconds and is stored in milliseconds, so offset=90 skips the first
    // 90000 ms of log time.
    if (props.containsKey("offset"))
      offset = Long.parseLong(props.getProperty("offset")) * 1000;
  }

  public void dispose()  {
    // stop only sets a flag, so a message already queued still runs once but reads no more lines
    // and queues nothing further.
    locationHandler.stop();

    try  {
      in.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    if (locationManager.getProvider(providerName) != null)
      locationManager.removeTestProvider(providerName);
  }

  class LocationHandler extends Handler  {
    boolean                 stop = false;
    long                    startTime = -1;
    long                    lastTime = -1;
    Location                lastLocation = null;

    public void start()  {
      handleMessage (new Message ());
    }

    public void stop()  {
      stop = true;
    }

    public long parseTime(String time)  {
      long ret = (long)(Double.parseDouble (time)*1000);
      // Converts NMEA hhmmss.sss into milliseconds since midnight; for example, "123519.5" gives
      // ret=123519500, which is 19500 ms plus 35 min*60000 plus 12 h*3600000 = 45319500.
      return (ret%100000) + ((ret/100000)%100)*60000 + (ret/10000000)*3600000;
    }

    /**
     * Turns ddmm.mmmm into decimal degrees; for example, "4807.038" gives 48 + 7.038/60 ≈ 48.1173.
     */
    public double parseLat(String lat)  {
      return Double.parseDouble(lat.substring (0, 2)) 
          + Double.parseDouble(lat.substring (2))/60.0;
    }

    /**
     * Longitude has three degree digits; for example, "01131.000" gives 11 + 31/60 ≈ 11.5167.
     */
    public double parseLon(String lon)  {
      return Double.parseDouble(lon.substring (0, 3)) 
          + Double.parseDouble(lon.substring (3))/60.0;
    }

    @Override
    public void handleMessage(Message msg)  {
      // update old location
      if (lastLocation != null)  {
        // Each fix is stamped with the current time when it is published; the log time only sets
        // the spacing between fixes.
        lastLocation.setTime (System.currentTimeMillis ());
        locationManager.setTestProviderLocation(providerName, lastLocation);
      }

      // generate next location
      Location newLocation = null;
      long newTime = 0;
      while (!stop && newLocation == null)  {
        String line = null;
        try  {
          line = in.readLine();
          // At end of file nothing more is scheduled, so replay ends after the last fix has just
          // been published.
          if (line == null)  {
            in.close();
            return;
          }
        }
        catch (IOException e) {
          e.printStackTrace();
          return;
        }

        // Splits on commas, trimming the spaces around them, and keeps empty fields (limit -1) so
        // the indices stay aligned when a field such as the course is blank.
        String[] fields = line.trim().split("\\s*,\\s*", -1);
        int i = 0;

        String token = fields[i++];

        if (token.equals("$GPRMC"))  {
          newTime = parseTime(fields[i++]);
          if (startTime < 0)
            startTime = newTime;

          // Skips sentences earlier than startTime plus offset and those whose status is not "A"
          // (valid).
          if (newTime-startTime >= offset && fields[i++].equals("A"))  {
            double lat = parseLat(fields[i++]);
            if (fields[i++].equals("S"))
              lat = -lat;
            double lon = parseLon(fields[i++]);
            if (fields[i++].equals("W"))
              lon = -lon;

            newLocation = new Location(providerName);
            newLocation.setLongitude(lon);
            newLocation.setLatitude(lat);

            float speed = Float.parseFloat(fields[i++]);
            // RMC speed is in knots; multiplying by 0.51444 gives metres per second.
            newLocation.setSpeed(speed*0.51444f);

            String course = fields[i++];
            // An empty course field leaves the bearing unset.
            if (course.length() > 0)  {
              float bearing = Float.parseFloat(course);
              newLocation.setBearing(bearing);
            }
          }
        }
      }

      if (!stop)  {
        lastLocation = newLocation;
        // The delay is the gap in log time, clamped to 0..5000 ms so that a backwards jump or a
        // long gap cannot stall the replay, then divided by speedup; for example, 1000 ms at
        // speedup 2 waits 500 ms.
        if (lastTime >= 0)  {
          long delay = newTime - lastTime;
          if (delay < 0)
            delay = 0;
          if (delay > 5000)
            delay = 5000;

          sendMessageDelayed(new Message(), (long)(delay/speedup));
        }
        else  {
          // The first fix is queued at once, with no delay.
          sendMessage (new Message ());
        }
        lastTime = newTime;
      }
    }
  }
}
