/*
 * Prefixes each message with the milliseconds elapsed since construction, then sends it to an
 * optional MemoryLogWriter and to the Android log under one tag. Every public method is
 * synchronized because one StringBuffer and the memory writer are shared across calls.
 */
package com.galrodor.android.geomap.util;

import android.util.Log;

import com.galrodor.debug.Debug;
import com.galrodor.debug.LogWriter;
import com.galrodor.debug.MemoryLogWriter;

import java.io.IOException;
import java.io.Writer;

public class AndroidLogWriter implements LogWriter
{
	static final String LOG_TAG = "OSA";
	
	MemoryLogWriter memory_log = null;
	
	long start_time = 0;
	StringBuffer buffer = null;
	
	boolean androidLogEnabled = true;
	
	public AndroidLogWriter()
	{
		this.start_time = System.currentTimeMillis();
		buffer = new StringBuffer();
	}
	
	public synchronized void enableMemoryLog(int lines)
	{
		// Replacing the writer discards previously kept lines; zero or a negative count disables
		// memory logging.
		if ( lines > 0 )
			memory_log = new MemoryLogWriter( lines );
		else
			memory_log = null;
	}
	
	public synchronized void enableAndroidLog(boolean enabled)
	{
		this.androidLogEnabled = enabled;
	}

	@Override
	public synchronized void log(int level, String msg, Throwable t)
	{
		// When both outputs are off, the message is not even formatted.
		if ( memory_log != null || androidLogEnabled )
		{
			buffer.setLength(0);
			// E.g. a message "start" logged 250 ms after construction becomes "250ms: start".
			buffer.append(  System.currentTimeMillis()-start_time );
			buffer.append(  "ms: " );
			buffer.append(  msg );
			
			String line = buffer.toString();
			
			if ( memory_log != null )
				memory_log.log( level, line, t );
		
			if ( androidLogEnabled )
			{
				// Levels other than the five listed still reach the memory log but not the Android
				// log.
				switch( level )
				{
					case Debug.LEVEL_ERROR:
						if ( t == null )
							Log.e(LOG_TAG, line );
						else
							Log.e(LOG_TAG, line, t );
						break;
					
					case Debug.LEVEL_WARNING:
						if ( t == null )
							Log.w(LOG_TAG, line );
						else
							Log.w(LOG_TAG, line, t );
						break;
						
					case Debug.LEVEL_INFO:
						if ( t == null )
							Log.i(LOG_TAG, line );
						else
							Log.i(LOG_TAG, line, t );
						break;
						
					case Debug.LEVEL_DEBUG:
						if ( t == null )
							Log.d(LOG_TAG, line );
						else
							Log.d(LOG_TAG, line, t );
						break;
						
					case Debug.LEVEL_VERBOSE:
						if ( t == null )
							Log.v(LOG_TAG, line );
						else
							Log.v(LOG_TAG, line, t );
						break;
				}
			}
		}
	}

	public synchronized void getMemoryLogs(Writer out) throws IOException
	{
		// Writes nothing when memory logging is off.
		if ( memory_log != null )
			memory_log.getLogs( out );
	}
	
}
