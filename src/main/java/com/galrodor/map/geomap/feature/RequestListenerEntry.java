/*
 * Pairs a request listener with an AsyncInteger counter that begins at the value given to the
 * constructor.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.util.thread.AsyncInteger;

class RequestListenerEntry {
  RequestListener listener = null;
  AsyncInteger counter = null;

  RequestListenerEntry(RequestListener listener, int start) {
    this.listener = listener;
    this.counter = new AsyncInteger(start);
  }
}
