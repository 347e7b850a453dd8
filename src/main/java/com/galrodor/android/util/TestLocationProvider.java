/*
 * Feeds simulated positions into Android's LocationManager through test providers, configured by a
 * properties file. readConfig loads the file and, for each key it finds, starts an NMEA file
 * replay ("nmea.file") or a local socket listener ("port"). Each of these registers its own test
 * provider. dispose stops both handlers and removes their providers, and readConfig calls it
 * first, so reading a config again replaces the earlier setup. Both handlers extend Handler and
 * deliver locations on the thread that created them. A failure while building one handler is
 * logged and does not stop the other.
 */
package com.galrodor.android.util;

import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

public class TestLocationProvider {
	static final String LOGTAG = TestLocationProvider.class.getSimpleName();
	public static final String NMEA_FILE_PROVIDER = "nmeaFile";
	public static final String SOCKET_PROVIDER = "socket";

	LocationManager locationManager = null;
	/**
	 * Each handler is set only when its config key is present and its construction does not throw.
	 */
	NMEALocationHandler nmeaLocationHandler = null;
	SocketLocationHandler socketLocationHandler = null;

	/**
	 * The handlers bind to the calling thread's Looper, so this must run on a thread that has one;
	 * otherwise each handler's creation fails and is only logged.
	 */
	public TestLocationProvider(File locationFile, LocationManager locMan)
			throws IOException {
		locationManager = locMan;
		readConfig(locationFile);
	}

	protected void readConfig(File locationFile) throws IOException {
		// On the first call both handlers are null, and this only removes providers still
		// registered under the two names.
		dispose();

		// properties: port=<number>, nmea.file=<file>
		Properties locProps = new Properties();
		FileInputStream propsIn = new FileInputStream(locationFile);
		// The stream is closed even if load throws; such an exception reaches the caller before
		// any handler starts.
		try {
			locProps.load(propsIn);
		} finally {
			propsIn.close();
		}

		// Each handler has its own try, so a bad NMEA path or a busy port disables only that
		// provider.
		if (locProps.containsKey("nmea.file")) {
			try {
				nmeaLocationHandler = new NMEALocationHandler(locProps);
				nmeaLocationHandler.start();
			} catch (Exception e) {
				Log.e(LOGTAG, "could not initialize nmea file", e);
			}
		}

		if (locProps.containsKey("port")) {
			try {
				socketLocationHandler = new SocketLocationHandler(locProps);
				socketLocationHandler.start();
			} catch (Exception e) {
				Log.e(LOGTAG, "could not initialize socket", e);
			}
		}
	}

	public void dispose() {
		if (nmeaLocationHandler != null) {
			nmeaLocationHandler.stop();
		}
		if (socketLocationHandler != null) {
			socketLocationHandler.stop();
		}

		// The provider is removed only if it is registered, because LocationManager rejects
		// removing an unknown provider.
		if (locationManager.getProvider(NMEA_FILE_PROVIDER) != null) {
			locationManager.removeTestProvider(NMEA_FILE_PROVIDER);
		}

		if (locationManager.getProvider(SOCKET_PROVIDER) != null) {
			locationManager.removeTestProvider(SOCKET_PROVIDER);
		}

	}

	/**
	 * Serves one connection at a time and enables the socket provider only while a client is
	 * connected. Each line a client sends becomes one location.
	 */
	class SocketLocationHandler extends Handler {
		ServerSocket serverSocket;
		Thread socketThread;

		public SocketLocationHandler(Properties locProps) throws IOException {

			int port = Integer.parseInt(locProps.getProperty("port"));
			// getByName(null) yields the loopback address, so only connections from the same
			// device are accepted; 50 is the accept backlog.
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName(null));

			socketThread = new Thread() {
				public void run() {
					// The interrupt flag is checked only before each accept, not while a client is
					// being read.
					while (!isInterrupted()) {
						Socket locationSocket;
						try {
							locationSocket = serverSocket.accept();
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
						Log.i(LOGTAG, "enable socket provider");
						locationManager.setTestProviderEnabled(SOCKET_PROVIDER,
								true);
						locationManager.setTestProviderStatus(SOCKET_PROVIDER,
								LocationProvider.AVAILABLE,
								null, System.currentTimeMillis());
						try {
							InputStream is = locationSocket.getInputStream();

							BufferedReader in = new BufferedReader(
									new InputStreamReader(is));
							String line;
							while ((line = in.readLine()) != null) {
								handleLine(line);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.i(LOGTAG, "disable socket provider");
						locationManager.setTestProviderStatus(SOCKET_PROVIDER,
								LocationProvider.OUT_OF_SERVICE,
								null, System.currentTimeMillis());
						locationManager
								.setTestProviderEnabled(SOCKET_PROVIDER, false);
					}
				}
			};
			// Marked as a daemon so the listener does not keep the process alive.
			socketThread.setDaemon(true);

			// Registered at construction, before any client connects. The flags claim support for
			// altitude and bearing but not speed, with power requirement 1 and accuracy 1.
			locationManager.addTestProvider(SOCKET_PROVIDER, false, false,
					false, false, true, false, true, 1,
					1);
		}

		public void start() {
			socketThread.start();
		}

		public void stop() {
			socketThread.interrupt();
		}

		/**
		 * Tokens are separated by whitespace: longitude, latitude, then optional accuracy,
		 * bearing, speed and altitude, in that order. For example "16.37 48.21 5 90" gives
		 * accuracy 5 and bearing 90. Lines with fewer than two tokens are ignored, and a token
		 * that fails to parse drops the whole line. The timestamp is the time the line is
		 * received.
		 */
		protected void handleLine(String line) {
			try {
				StringTokenizer st = new StringTokenizer(line);

				if (st.countTokens() >= 2) {
					final Location location = new Location(SOCKET_PROVIDER);
					location.setTime(System.currentTimeMillis());
					location.setLongitude(Double.parseDouble(st.nextToken()));
					location.setLatitude(Double.parseDouble(st.nextToken()));
					if (st.hasMoreTokens()) {
						location.setAccuracy(Float.parseFloat(st.nextToken()));
					}
					if (st.hasMoreTokens()) {
						location.setBearing(Float.parseFloat(st.nextToken()));
					}
					if (st.hasMoreTokens()) {
						location.setSpeed(Float.parseFloat(st.nextToken()));
					}
					if (st.hasMoreTokens()) {
						location.setAltitude(Double.parseDouble(st.nextToken()));
					}

					// The location is set on this handler's thread, not on the socket thread.
					this.post(new Runnable() {
						public void run() {
							locationManager.setTestProviderLocation(
									SOCKET_PROVIDER, location);
						}
					});
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "could not parse line '" + line + "'");
			}

		}
	}

	/**
	 * Replays $GPGGA sentences from a file at their recorded pace divided by nmea.speedup, with
	 * the first fix mapped to the current wall-clock time. nmea.offset and nmea.delay are whole
	 * seconds; nmea.timeShift is added in milliseconds to each reported fix time.
	 */
	class NMEALocationHandler extends Handler {

		boolean stop = false;
		Location lastLocation = null;
		BufferedReader in = null;

		double speedup = 1.0;
		long offset = 0L;
		long delay = 0L;
		long timeShift = -1L;

		/**
		 * All three stay at -1 until the first GGA line. After that, nmeaStartTime is the file
		 * time that plays back at realStartTime.
		 */
		long nmeaLastTime = -1L;
		long nmeaStartTime = -1L;
		long realStartTime = -1L;

		public NMEALocationHandler(Properties locProps)
				throws FileNotFoundException {
			String locFile = locProps.getProperty("nmea.file");
			in = new BufferedReader(new FileReader(locFile));

			if (locProps.containsKey("nmea.speedup")) {
				speedup = Double.parseDouble(locProps.getProperty("nmea.speedup"));
			}
			if (locProps.containsKey("nmea.offset")) {
				// Integer.parseInt rejects fractional seconds. The exception leaves the
				// constructor before the provider is added, and readConfig logs it.
				offset = 1000L * Integer.parseInt(locProps.getProperty("nmea.offset"));
			}
			if (locProps.containsKey("nmea.delay")) {
				delay = 1000L * Integer.parseInt(locProps.getProperty("nmea.delay"));
			}
			if (locProps.containsKey("nmea.timeShift")) {
				timeShift = Long.parseLong(locProps.getProperty("nmea.timeShift"));
			}

			// Unlike the socket provider, this provider is enabled at once and stays enabled.
			locationManager.addTestProvider(NMEA_FILE_PROVIDER, false, false,
					false, false, true, false, true, 1, 1);
			locationManager.setTestProviderEnabled(NMEA_FILE_PROVIDER, true);
		}

		public void start() {
			// The first message, sent after the delay, starts the replay loop in handleMessage.
			this.sendMessageDelayed(new Message(), delay);
		}

		/**
		 * Setting the flag ends the loop, and closing the reader makes any further readLine fail,
		 * so the replay ends either way.
		 */
		public void stop() {
			stop = true;
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Converts hhmmss.sss into milliseconds since midnight. For example "123519.5" gives
		 * 123519500, so sec is 19500, minute is 35 and hour is 12, which makes 45319500 ms.
		 */
		public long parseTime(String t) {
			double d = Double.parseDouble(t);
			long time = (long) (d * 1000);
			long sec = time % 100000;
			long minute = (time / 100000) % 100;
			long hour = (time / 10000000);
			time = hour * 3600000 + minute * 60000 + sec;
			return time;
		}

		/**
		 * Reads ddmm.mmmm, so "4807.038" gives 48 + 7.038/60 = 48.1173 degrees.
		 */
		public double parseLat(String lat) {
			return Double.parseDouble(lat.substring(0, 2))
					+ Double.parseDouble(lat.substring(2)) / 60;
		}

		/**
		 * Reads dddmm.mmmm, so "01131.000" gives 11 + 31/60 = 11.5167 degrees.
		 */
		public double parseLon(String lon) {
			return Double.parseDouble(lon.substring(0, 3))
					+ Double.parseDouble(lon.substring(3)) / 60;
		}

		/**
		 * First sends the fix held back by the previous call. Then it reads lines and sends at
		 * once each fix whose time has already come. At the first fix that lies in the future, it
		 * holds that fix and schedules itself for that time. End of file or a read error returns
		 * without scheduling again, which ends the replay.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (lastLocation != null) {
				locationManager.setTestProviderLocation(NMEA_FILE_PROVIDER,
						lastLocation);
				lastLocation = null;
			}
			while (!stop) {
				String line;
				try {
					line = in.readLine();
					if (line == null) {
						return;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				StringTokenizer st = new StringTokenizer(line, " ,");
				if (st.countTokens() == 0)
					continue;
				String nmea = st.nextToken();
				// Only GGA sentences are used; every other line is skipped.
				if (!nmea.equals("$GPGGA"))
					continue;

				long nextTime = parseTime(st.nextToken());
				// The first GGA line ties the file's clock to the current time.
				if (nmeaStartTime < 0) {
					nmeaStartTime = nextTime;
					nmeaLastTime = nextTime;
					realStartTime = System.currentTimeMillis();
				}

				// gaps longer than 10 seconds are shortened to 10 seconds
				long timeDelta = nextTime - nmeaLastTime;
				// Example: the previous fix was at 10:00:00 and this one is at 10:00:30, so the
				// gap is 30000 ms. nmeaStartTime moves forward by 20000 ms, and this fix plays 10
				// s after the previous one.
				if (timeDelta > 10000) {
					nmeaStartTime += timeDelta - 10000;
				}
				nmeaLastTime = nextTime;

				// Fixes less than offset ms after the start are skipped and not reported.
				if (nextTime - nmeaStartTime < offset)
					continue;

				// The first fix past the offset becomes time zero of the replay. Setting offset to
				// 0 stops further skipping.
				if (offset > 0) {
					offset = 0;
					nmeaStartTime = nextTime;
				}

				double lat = parseLat(st.nextToken());
				String h = st.nextToken();
				if (h.equals("S"))
					lat = -lat;
				double lon = parseLon(st.nextToken());
				h = st.nextToken();
				if (h.equals("W"))
					lon = -lon;
				int quality = Integer.parseInt(st.nextToken()); // position fix
				int sat = Integer.parseInt(st.nextToken()); // sats
				float hdop = Float.parseFloat(st.nextToken()); // hdop
				double alt = Double.parseDouble(st.nextToken()); // alt

				Location location = new Location(NMEA_FILE_PROVIDER);
				location.setLongitude(lon);
				location.setLatitude(lat);
				// Accuracy is hdop times 10, so an hdop of 0.9 gives 9 m.
				location.setAccuracy(hdop * 10);
				location.setAltitude(alt);
				// Example: with speedup 2, a fix 60000 ms after nmeaStartTime is due 30000 ms
				// after realStartTime.
				long locTime = realStartTime
						+ (long) ((nextTime - nmeaStartTime) / speedup);
				location.setTime(locTime);
				long now = System.currentTimeMillis();
				// Fixes already due are sent in the same loop, so after a stall several of them go
				// out one after another.
				if (locTime <= now) {
					location.setTime(location.getTime() + timeShift);
					locationManager.setTestProviderLocation(NMEA_FILE_PROVIDER,
							location);
					continue;
				}
				// This local delay hides the field of the same name; the start delay is not
				// changed.
				long delay = locTime - now;
				location.setTime(location.getTime() + timeShift);
				// The held fix already includes timeShift and is sent at the top of the next
				// handleMessage.
				lastLocation = location;
				this.sendMessageDelayed(new Message(), delay);
				return;
			}
		}
	}

}
