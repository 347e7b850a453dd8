/*
 * Holds the gpsd host and port for a client and starts or stops a worker thread supplied by
 * subclasses. The thread's presence is the enabled flag; createClientThread builds it and
 * disposeClientThread runs as a hook before the thread is told to quit. Host and port are read
 * from and written to an SDFNode under keys suffixed by configAppendix, so several clients can
 * share one node.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.util.sdf.Configurable;
import com.galrodor.sdf.SDFNode;

public abstract class GPSDClient implements Configurable
	{
	public static final int GPSD_DEFAULT_PORT = 2947;
	/**
	 * Suffix for config keys; e.g. "Simulation" gives "gpsdHostSimulation" and
	 * "gpsdPortSimulation".
	 */
	String configAppendix = "";

	String host = "localhost";
	int port = GPSD_DEFAULT_PORT;
	GPSDClientThread clientThread = null;

	public GPSDClient()
		{
		}

	public GPSDClient(String configAppendix)
		{
		this.configAppendix = configAppendix;
		}

	@Override
	public void readConfig(SDFNode sdf_node) throws Exception
		{
		host = sdf_node.getString("gpsdHost" + configAppendix, "localhost");
		port = sdf_node.getInteger("gpsdPort" + configAppendix, GPSD_DEFAULT_PORT);
		}

	@Override
	public void writeConfig(SDFNode sdf_node) throws Exception
		{
		sdf_node.setString("gpsdHost" + configAppendix, host);
		sdf_node.setInteger("gpsdPort" + configAppendix, port);
		}

	public String getHost()
		{
		return host;
		}

	public int getPort()
		{
		return port;
		}

	public void setGPSDServer(String host)
		{
		setGPSDServer(host, GPSD_DEFAULT_PORT);
		}

	/**
	 * A running client is stopped and restarted so a new thread is built with the new host and
	 * port.
	 */
	public void setGPSDServer(String host, int port)
		{
		boolean enabled = isEnabled();
		if( enabled )
			setEnabled(false);

		this.host = host;
		this.port = port;

		if( enabled )
			setEnabled(true);
		}

	public boolean isEnabled()
		{
		return clientThread != null;
		}

	/**
	 * Enabling may leave the client disabled if createClientThread returns null. Disabling calls
	 * the subclass hook before quit() and then drops the thread.
	 */
	public void setEnabled(boolean enable)
		{
		if( enable != isEnabled() )
			{
			if( enable )
				{
				clientThread = createClientThread();
				}
			else
				{
				disposeClientThread();
				clientThread.quit();
				clientThread = null;
				}
			}
		}

	public void dispose()
		{
		setEnabled(false);
		}

	/**
	 * Commands are silently ignored while no thread is running.
	 */
	public void sendCommand(int cmd, String param)
		{
		if( clientThread != null )
			{
			clientThread.sendCommand(cmd, param);
			}
		}

	public abstract GPSDClientThread createClientThread();

	public abstract void disposeClientThread();
	}
