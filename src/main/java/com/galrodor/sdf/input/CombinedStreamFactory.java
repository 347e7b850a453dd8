/*
 * Chains StreamFactory instances and queries them in order, returning the first non-null stream.
 * It returns null when every factory returns null or the chain is empty.
 */
package com.galrodor.sdf.input;

import java.io.InputStream;
import java.util.Vector;

public class CombinedStreamFactory implements StreamFactory {
	
	protected Vector stream_factories = new Vector();
	
	public CombinedStreamFactory() {
	}
	
	public CombinedStreamFactory(StreamFactory[] argLocators) {
		for(int i = 0; i < argLocators.length; i++) {
			stream_factories.addElement(argLocators[i]);
		}
	}

	public void append(StreamFactory stream_factory) {
		stream_factories.addElement(stream_factory);
	}
	
	public void prepend(StreamFactory stream_factory) {
		// Inserting at index 0 gives this factory priority over all factories added before it.
		stream_factories.insertElementAt(stream_factory, 0);
	}

	public void clear() {
		stream_factories.removeAllElements();
	}

	public InputStream getStream(String resource) throws Exception {
		InputStream result;
		for(int i = 0; i < stream_factories.size(); i++) {
			StreamFactory stream_factory = (StreamFactory)stream_factories.elementAt(i);
			// An exception from any factory propagates at once, so later factories are not tried.
			result = stream_factory.getStream(resource);
			if(result != null) {
				return result;
			}
		}
		return null;
	}
}
